/*
 * Pairs a post's average rating and rating count with a single user's own rating and review.
 */
package com.example.domain.model

data class MovieRating(
    val postId: Long,
    val avgRating: Float,
    val count: Int,
    val userRating: Int,
    val userReview: String
)
