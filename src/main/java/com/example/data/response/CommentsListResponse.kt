/*
 * Deserializes a comments list payload, defaulting missing fields, and converts its items to
 * domain comments.
 */
package com.example.data.response

import com.example.domain.model.MovieComment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentsListResponse(
    @SerialName("post_id") val postId: Long = 0,
    val total: Int = 0,
    val items: List<MovieCommentResponse> = emptyList()
) {
    /**
     * Keeps item order, and a missing or empty items list gives an empty result.
     */
    fun toDomain(): List<MovieComment> = items.map { it.toDomain() }
}
