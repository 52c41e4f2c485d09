/*
 * A single movie review decoded from the backend, with missing fields defaulting to zero or empty,
 * and converted unchanged into the domain MovieComment.
 */
package com.example.data.response

import com.example.domain.model.MovieComment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One review of a movie in [CommentsListResponse.items]. */
@Serializable
data class MovieCommentResponse(
    @SerialName("user_id") val userId: Long = 0,
    @SerialName("user_name") val userName: String = "",
    val rating: Int = 0,
    val review: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
) {
    /**
     * Copies every field one to one, with no parsing of updatedAt.
     */
    fun toDomain() = MovieComment(
        userId = userId,
        userName = userName,
        rating = rating,
        review = review,
        updatedAt = updatedAt,
    )
}
