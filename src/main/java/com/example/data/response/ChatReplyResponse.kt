/*
 * Decodes a chat reply, reading snake_case keys through SerialName, and turns it into a
 * ChatReplyPreview; absent fields take the defaults.
 */
package com.example.data.response

import com.example.domain.model.ChatReplyPreview
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatReplyResponse(
    val id: Int = 0,
    @SerialName("display_name") val displayName: String = "",
    val message: String = "",
    @SerialName("movie_title") val movieTitle: String? = null
) {
    /**
     * Arguments are passed by position, so their order must match the ChatReplyPreview
     * constructor.
     */
    fun toDomain() = ChatReplyPreview(
        id,
        displayName,
        message,
        movieTitle
    )
}
