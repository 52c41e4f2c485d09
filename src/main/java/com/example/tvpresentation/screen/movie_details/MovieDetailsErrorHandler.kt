package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/** Обработчик ошибок collect из flow getMovieDetails; выставляет состояние Failure в ViewModel. */
internal class MovieDetailsErrorHandler(
    private val viewModel: MovieDetailsScreenViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<ResultModel<MovieModel>>, throwable: Throwable) {
        // Only _movieDetails is set; _savedPositionForPlayer and playerToken keep their previous
        // values when the flow throws.
        viewModel._movieDetails.value = ResultModel.failure("Непредвиденная ошибка.")
    }
}
