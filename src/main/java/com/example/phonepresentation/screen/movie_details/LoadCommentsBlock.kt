/*
 * Suspending block that returns the comments for the fixed postId by calling the view model's
 * getMovieCommentsUseCase.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.MovieComment

import kotlinx.coroutines.CoroutineScope

class LoadCommentsBlock(
    private val viewModel: MovieDetailsScreenViewModel,
    private val postId: Long
) {
    suspend operator fun invoke(scope: CoroutineScope): List<MovieComment> {
        return viewModel.getMovieCommentsUseCase(postId)
    }
}
