/*
 * Room state combining movie details, host id, status, members and a playback sequence counter
 * that defaults to zero.
 */
package com.example.domain.model

data class WatchRoom(
    val roomId: Int,
    val roomCode: String,
    val movieId: Long,
    val movieTitle: String,
    val moviePoster: String,
    val hostUserId: Long,
    val status: WatchRoomStatus,
    val countdownEndsAt: String?,
    val members: List<WatchMember>,
    val playbackSeq: Int = 0,
)
