/*
 * Wraps a downstream collector and passes on every list-of-strings result except loading ones.
 * Receivers see only finished outcomes, in the order they arrive.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

class FavoritesProfileFilterCollector(
    private val collector: FlowCollector<ResultModel<List<String>>>
) : FlowCollector<ResultModel<List<String>>> {
    override suspend fun emit(value: ResultModel<List<String>>) {
        if (value.status != ResultModel.Status.LOADING) {
            collector.emit(value)
        }
    }
}
