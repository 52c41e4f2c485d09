/*
 * Maps an add-to-favorites result onto the view model's favorite flag. Statuses other than success
 * or failure, such as loading, leave the flag untouched.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

class AddMovieToFavoriteCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        when (value.status) {
            ResultModel.Status.SUCCESS -> viewModel._favoriteState.value = ResultModel.success(true)
            // A failed add is published as success(false), so the UI shows "not favorite" rather
            // than an error.
            ResultModel.Status.FAILURE -> viewModel._favoriteState.value = ResultModel.success(false)
            else -> {}
        }
    }
}
