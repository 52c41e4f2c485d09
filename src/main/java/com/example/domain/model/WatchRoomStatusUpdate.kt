/*
 * Holds one watch room update: status, host, members and new reactions, with playback fields
 * defaulting to zero or null.
 */
package com.example.domain.model

data class WatchRoomStatusUpdate(
    val status: WatchRoomStatus,
    val hostUserId: Long,
    val countdownEndsAt: String?,
    val members: List<WatchMember>,
    val newReactions: List<WatchReaction>,
    val lastReactionId: Int,
    val playbackSeq: Int = 0,
    val playbackUserId: Long? = null,
    val playbackAction: String? = null,
)
