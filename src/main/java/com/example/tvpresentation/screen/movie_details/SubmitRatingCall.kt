/*
 * Holds one rating submission; invoke hands the post, user, rating and the whitespace-trimmed
 * review to the view model's rating use case and returns its result.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

internal class SubmitRatingCall(
    private val viewModel: MovieDetailsScreenViewModel,
    private val postId: Long,
    private val userId: Long,
    private val rating: Int,
    private val review: String
) {
    suspend operator fun invoke(): ResultModel<Boolean> =
        viewModel.postMovieRatingUseCase(
            postId,
            userId,
            rating,
            review.trim()
        )
}
