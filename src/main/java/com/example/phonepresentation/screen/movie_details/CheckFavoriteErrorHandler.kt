/*
 * Handles errors from the favorite check by setting the favorite state to a fixed failure message,
 * whatever the exception was. It emits nothing to the given collector.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

class CheckFavoriteErrorHandler(
    private val viewModel: MovieDetailsScreenViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<ResultModel<Boolean>>, e: Throwable) {
        viewModel._favoriteState.value =
            ResultModel.failure("Непредвиденная ошибка.")
    }
}
