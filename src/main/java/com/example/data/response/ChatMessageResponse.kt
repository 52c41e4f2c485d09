package com.example.data.response

import com.example.domain.model.ChatMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key absent from the JSON decodes to zero, an empty string or
 * null instead of failing.
 */
@Serializable
data class ChatMessageResponse(
    val id: Int = 0,
    @SerialName("user_id")       val userId: Long = 0,
    @SerialName("display_name")  val displayName: String = "",
    @SerialName("user_group")    val userGroup: Int = 0,
    val message: String = "",
    @SerialName("created_at")    val createdAt: String = "",
    @SerialName("movie_id")      val movieId: Long? = null,
    @SerialName("movie_title")   val movieTitle: String? = null,
    @SerialName("movie_poster")  val moviePoster: String? = null,
    @SerialName("reply_to_id")   val replyToId: Int? = null,
    val reply: ChatReplyResponse? = null
) {
    /**
     * A missing reply gives a null replyPreview, while replyToId is copied on its own and can
     * still be set.
     */
    fun toDomain() = ChatMessage(
        id = id,
        userId = userId,
        displayName = displayName,
        userGroup = userGroup,
        message = message,
        createdAt = createdAt,
        movieId = movieId,
        movieTitle = movieTitle,
        moviePoster = moviePoster,
        replyToId = replyToId,
        replyPreview = reply?.toDomain()
    )
}
