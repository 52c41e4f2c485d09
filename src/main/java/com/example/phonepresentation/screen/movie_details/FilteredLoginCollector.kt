/*
 * Forwards to the wrapped collector only those login-check results whose status is SUCCESS.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredLoginCollector(
    private val collector: FlowCollector<ResultModel<Boolean>>
) : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        // Any other status is dropped without being emitted and without raising an error.
        if (value.status == ResultModel.Status.SUCCESS) {
            collector.emit(value)
        }
    }
}
