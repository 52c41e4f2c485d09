package com.example.data.response

import com.example.domain.model.WatchRoom
import com.example.domain.model.WatchRoomStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchRoomResponse(
    @SerialName("room_id") val roomId: Int = 0,
    @SerialName("room_code") val roomCode: String = "",
    @SerialName("movie_id") val movieId: Long = 0,
    @SerialName("movie_title") val movieTitle: String = "",
    @SerialName("movie_poster") val moviePoster: String = "",
    @SerialName("host_user_id") val hostUserId: Long = 0,
    val status: String = "waiting",
    @SerialName("countdown_ends_at") val countdownEndsAt: String? = null,
    val members: List<WatchMemberResponse> = emptyList(),
    @SerialName("playback_seq") val playbackSeq: Int = 0,
) {
    /**
     * countdownEndsAt is passed on as raw text without parsing, and null stays null.
     */
    fun toDomain() = WatchRoom(
        roomId = roomId,
        roomCode = roomCode,
        movieId = movieId,
        movieTitle = movieTitle,
        moviePoster = moviePoster,
        hostUserId = hostUserId,
        status = watchRoomStatusFromString(status),
        countdownEndsAt = countdownEndsAt,
        members = members.map { it.toDomain() },
        playbackSeq = playbackSeq,
    )
}

/**
 * Matching is exact and case-sensitive, so "Watching", an empty string or any unlisted value
 * becomes UNKNOWN rather than throwing.
 */
internal fun watchRoomStatusFromString(s: String) = when (s) {
    "waiting" -> WatchRoomStatus.WAITING
    "countdown" -> WatchRoomStatus.COUNTDOWN
    "watching" -> WatchRoomStatus.WATCHING
    "ended" -> WatchRoomStatus.ENDED
    else -> WatchRoomStatus.UNKNOWN
}
