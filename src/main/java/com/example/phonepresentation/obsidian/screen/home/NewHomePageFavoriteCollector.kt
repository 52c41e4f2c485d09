/*
 * A flow collector that accepts favorite-add results and discards each one, whether it reports
 * success or failure.
 */
package com.example.phonepresentation.obsidian.screen.home

import com.example.domain.model.ResultModel
import kotlinx.coroutines.flow.FlowCollector

internal object NewHomePageFavoriteCollector : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) = Unit
}
