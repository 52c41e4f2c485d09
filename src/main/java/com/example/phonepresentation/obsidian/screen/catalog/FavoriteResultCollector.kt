/*
 * Provides one shared collector for favorite-add results that consumes each emission without
 * acting on it.
 */
package com.example.phonepresentation.obsidian.screen.catalog

import com.example.domain.model.ResultModel

import kotlinx.coroutines.flow.FlowCollector

internal val favoriteResultCollector = object : FlowCollector<ResultModel<Boolean>> {
    override suspend fun emit(value: ResultModel<Boolean>) {
        // The result is ignored.
    }
}
