/*
 * Replaces the favorite state with a fixed failure when the favorite check throws.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/** Обработчик ошибки checkFavorite; выставляет _favoriteState Failure. */
internal class FavoriteCheckErrorHandler(
    private val viewModel: MovieDetailsScreenViewModel
) {
    /**
     * Nothing is emitted to the given collector. The error reaches the screen only through the
     * favorite state.
     */
    suspend operator fun invoke(collector: FlowCollector<ResultModel<Boolean>>, throwable: Throwable) {
        viewModel._favoriteState.value = ResultModel.failure("Непредвиденная ошибка.")
    }
}
