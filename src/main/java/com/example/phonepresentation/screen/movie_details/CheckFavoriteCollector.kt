/*
 * Copies a favorite-check result into the view model's favorite state, unchanged. It drops loading
 * results and also drops any result that arrives before the view model's ignore deadline.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

class CheckFavoriteCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        // While the current time is still below ignoreCheckFavoriteUntilMs, even success and
        // failure results are discarded.
        if ((value.status == ResultModel.Status.SUCCESS || value.status == ResultModel.Status.FAILURE)
            && System.currentTimeMillis() >= viewModel.ignoreCheckFavoriteUntilMs
        ) {
            viewModel._favoriteState.value = value
        }
    }
}
