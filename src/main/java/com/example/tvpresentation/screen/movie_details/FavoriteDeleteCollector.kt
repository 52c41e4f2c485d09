/*
 * Turns each delete-from-favorites result into the shared favorite state; other statuses leave it
 * untouched.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/** Collector для deleteFavorite; при SUCCESS ставит favoriteState = false. */
internal class FavoriteDeleteCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<Boolean>> {

    override suspend fun emit(value: ResultModel<Boolean>) {
        when (value.status) {
            ResultModel.Status.SUCCESS -> viewModel._favoriteState.value = ResultModel.success(false)
            // A failed delete is stored as a success with true, so the movie still shows as a
            // favorite.
            ResultModel.Status.FAILURE -> viewModel._favoriteState.value = ResultModel.success(true)
            else -> {}
        }
    }
}
