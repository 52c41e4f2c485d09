/*
 * A stateless singleton that writes the data of each you-watch result to the log.
 */
package com.example.tvpresentation.screen.movie_details

import android.util.Log

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

/** Логирует данные ответа addMovieToYouWatch. */
internal object YouWatchLogCollector : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        // Only the data is logged. Status and message are left out, and null data prints as
        // "null".
        Log.i("MD VM", value.data.toString())
    }
}
