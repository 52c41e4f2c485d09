/*
 * Each collection of this flow collects the source through a new FilteredLoginCollector wrapped
 * around the caller's collector.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.ResultModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Пропускает из потока проверки входа только успешные результаты.
 */
internal class FilteredLoginFlow(
    private val source: Flow<ResultModel<Boolean>>
) : Flow<ResultModel<Boolean>> {
    override suspend fun collect(collector: FlowCollector<ResultModel<Boolean>>) {
        // Suspends until the source finishes, and any exception from the source reaches the
        // caller.
        source.collect(FilteredLoginCollector(collector))
    }
}
