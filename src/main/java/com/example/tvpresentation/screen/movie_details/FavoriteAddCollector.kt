/*
 * Turns each add-to-favorites result into the view model's shared favorite state; only the two
 * final statuses change it.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/** Collector для addFavorite; при SUCCESS ставит favoriteState = true, при FAILURE — false. */
internal class FavoriteAddCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<Boolean>> {

    override suspend fun emit(value: ResultModel<Boolean>) {
        when (value.status) {
            ResultModel.Status.SUCCESS -> viewModel._favoriteState.value = ResultModel.success(true)
            // A failed add is stored as a success with false, so the screen shows "not favorite"
            // rather than an error.
            ResultModel.Status.FAILURE -> viewModel._favoriteState.value = ResultModel.success(false)
            else -> {}
        }
    }
}
