/*
 * Holds one user's rating and review of a movie, with its update time kept as text.
 */
package com.example.domain.model

data class MovieComment(
    val userId: Long,
    val userName: String,
    val rating: Int,
    val review: String,
    val updatedAt: String
)
