/*
 * Decodes a rating payload from snake_case JSON keys and copies it field by field into the domain
 * MovieRating.
 */
package com.example.data.response

import com.example.domain.model.MovieRating
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object lacking any key still decodes, with zero values
 * or an empty review.
 */
@Serializable
data class RatingResponse(
    @SerialName("post_id") val postId: Long = 0,
    @SerialName("avg_rating") val avgRating: Float = 0f,
    @SerialName("count") val count: Int = 0,
    @SerialName("user_rating") val userRating: Int = 0,
    @SerialName("user_review") val userReview: String = ""
) {
    fun toDomain() = MovieRating(
        postId = postId,
        avgRating = avgRating,
        count = count,
        userRating = userRating,
        userReview = userReview
    )
}
