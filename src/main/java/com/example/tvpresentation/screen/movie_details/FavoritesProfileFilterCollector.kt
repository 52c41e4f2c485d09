package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector, который перенаправляет в [downstream] только результаты, чей статус не LOADING.
 * Используется в FavoritesProfileFilterFlow.
 */
class FavoritesProfileFilterCollector(
    private val downstream: FlowCollector<ResultModel<List<String>>>
) : FlowCollector<ResultModel<List<String>>> {
    override suspend fun emit(value: ResultModel<List<String>>) {
        // Dropped LOADING values are not buffered; every other status, including unexpected ones,
        // goes downstream in source order.
        if (value.status != ResultModel.Status.LOADING) {
            downstream.emit(value)
        }
    }
}
