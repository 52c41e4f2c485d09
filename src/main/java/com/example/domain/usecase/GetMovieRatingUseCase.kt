/*
 * Suspends to load one user's rating for a post; a null reply throws IllegalStateException via
 * error() instead of returning null.
 */
package com.example.domain.usecase

import com.example.domain.model.MovieRating
import com.example.domain.repository.ApiRepository

class GetMovieRatingUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(postId: Long, userId: Long): MovieRating =
        repo.getMovieRating(postId, userId) ?: error("нет оценки")
}
