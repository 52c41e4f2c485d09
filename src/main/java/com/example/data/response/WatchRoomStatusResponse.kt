/*
 * Decodes a watch-room status payload with kotlinx.serialization and turns it into a domain
 * update. Snake_case keys map to properties through SerialName, and any missing key takes its
 * default, so an empty object decodes as status "waiting", host 0, and empty lists.
 */
package com.example.data.response

import com.example.domain.model.WatchRoomStatusUpdate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchRoomStatusResponse(
    val status: String = "waiting",
    @SerialName("host_user_id") val hostUserId: Long = 0,
    @SerialName("countdown_ends_at") val countdownEndsAt: String? = null,
    val members: List<WatchMemberResponse> = emptyList(),
    @SerialName("new_reactions") val newReactions: List<WatchReactionResponse> = emptyList(),
    @SerialName("last_reaction_id") val lastReactionId: Int = 0,
    @SerialName("playback_seq") val playbackSeq: Int = 0,
    @SerialName("playback_user_id") val playbackUserId: Long? = null,
    @SerialName("playback_action") val playbackAction: String? = null
) {
    fun toDomain(): WatchRoomStatusUpdate = WatchRoomStatusUpdate(
        status = watchRoomStatusFromString(status),
        hostUserId = hostUserId,
        countdownEndsAt = countdownEndsAt,
        members = members.map { it.toDomain() },
        newReactions = newReactions.map { it.toDomain() },
        lastReactionId = lastReactionId,
        playbackSeq = playbackSeq,
        playbackUserId = playbackUserId,
        playbackAction = playbackAction
    )
}
