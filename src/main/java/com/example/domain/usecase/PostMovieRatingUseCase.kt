/*
 * Submits a user's rating and review for a post; the Int rating is passed on unchecked and the
 * ResultModel returned as is.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

class PostMovieRatingUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(postId: Long, userId: Long, rating: Int, review: String): ResultModel<Boolean> =
        repo.postMovieRating(postId, userId, rating, review)
}
