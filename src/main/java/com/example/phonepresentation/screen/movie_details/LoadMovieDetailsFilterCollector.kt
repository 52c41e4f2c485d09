/*
 * Movie-details counterpart of the favorites filter: loading results are dropped and each success
 * or failure is forwarded in order to the wrapped collector.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

class LoadMovieDetailsFilterCollector(
    private val collector: FlowCollector<ResultModel<MovieModel>>
) : FlowCollector<ResultModel<MovieModel>> {
    override suspend fun emit(value: ResultModel<MovieModel>) {
        if (value.status != ResultModel.Status.LOADING) {
            collector.emit(value)
        }
    }
}
