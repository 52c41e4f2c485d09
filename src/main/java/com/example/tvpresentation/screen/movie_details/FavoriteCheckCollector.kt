/*
 * Passes favorite-check results straight into the view model's favorite state, but only once the
 * view model's ignore deadline has passed.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector ответа checkFavorite. Пропускает SUCCESS/FAILURE в _favoriteState только когда таймер игнора кончился.
 */
internal class FavoriteCheckCollector(
    private val viewModel: MovieDetailsScreenViewModel
) : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        // Results arriving before ignoreCheckFavoriteUntilMs are dropped. With a deadline of 1000
        // and a time of 999, the value is lost.
        if ((value.status == ResultModel.Status.SUCCESS || value.status == ResultModel.Status.FAILURE) &&
            System.currentTimeMillis() >= viewModel.ignoreCheckFavoriteUntilMs
        ) {
            // Unlike the add and delete collectors, a FAILURE keeps its failure status here.
            viewModel._favoriteState.value = value
        }
    }
}
