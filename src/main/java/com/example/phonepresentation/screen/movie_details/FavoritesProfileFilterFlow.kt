/*
 * Flow wrapper that collects the upstream flow through FavoritesProfileFilterCollector each time
 * it is collected. Loading results from upstream therefore never reach the caller's collector.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoritesProfileFilterFlow(
    private val upstream: Flow<ResultModel<List<String>>>
) : Flow<ResultModel<List<String>>> {
    override suspend fun collect(collector: FlowCollector<ResultModel<List<String>>>) =
        upstream.collect(FavoritesProfileFilterCollector(collector))
}
