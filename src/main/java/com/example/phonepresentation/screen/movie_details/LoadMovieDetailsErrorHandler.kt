/*
 * Handles errors from loading movie details by replacing the details state with a fixed failure
 * message. It does not emit to the collector and does not rethrow.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

class LoadMovieDetailsErrorHandler(
    private val viewModel: MovieDetailsScreenViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<ResultModel<MovieModel>>, e: Throwable) {
        viewModel._movieDetails.value =
            ResultModel.failure("Непредвиденная ошибка.")
    }
}
