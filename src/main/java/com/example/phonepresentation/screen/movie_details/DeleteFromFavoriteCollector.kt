/*
 * Does the same job as the add collector, but for removal: a successful delete clears the favorite
 * flag and other statuses such as loading are ignored.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

class DeleteFromFavoriteCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        when (value.status) {
            ResultModel.Status.SUCCESS -> viewModel._favoriteState.value = ResultModel.success(false)
            // A failed delete reports success(true), so the movie stays shown as a favorite
            // instead of showing an error.
            ResultModel.Status.FAILURE -> viewModel._favoriteState.value = ResultModel.success(true)
            else -> {}
        }
    }
}
