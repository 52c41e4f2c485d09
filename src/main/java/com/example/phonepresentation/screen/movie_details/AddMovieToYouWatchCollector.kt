/*
 * Logs the data of each emitted result at info level under the tag "MD VM", and changes no view
 * model state.
 */
package com.example.phonepresentation.screen.movie_details

import android.util.Log

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

object AddMovieToYouWatchCollector : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        Log.i("MD VM", "${value.data}")
    }
}
