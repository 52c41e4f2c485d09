package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow, который при collect перенаправляет в [FavoritesProfileFilterCollector] значения из [sourceFlow],
 * пропуская результаты с LOADING.
 */
class FavoritesProfileFilterFlow(
    private val sourceFlow: Flow<ResultModel<List<String>>>
) : Flow<ResultModel<List<String>>> {
    override suspend fun collect(collector: FlowCollector<ResultModel<List<String>>>) {
        // Each collect call wraps the given collector anew and collects sourceFlow again, holding
        // no state between collections.
        sourceFlow.collect(FavoritesProfileFilterCollector(collector))
    }
}
