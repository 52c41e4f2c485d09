/*
 * Submits a rating and review through postMovieRatingUseCase after trimming whitespace from the
 * review, and returns the result unchanged.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel

internal suspend fun MovieDetailsScreenViewModel.submitMovieRating(
    postId: Long,
    userId: Long,
    rating: Int,
    review: String
): ResultModel<Boolean> =
    postMovieRatingUseCase(postId, userId, rating, review.trim())
