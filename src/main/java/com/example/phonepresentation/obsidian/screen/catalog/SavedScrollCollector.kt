/*
 * Copies each emitted (index, offset) pair into two Compose int states, so composables reading
 * them see the latest saved scroll values.
 */
package com.example.phonepresentation.obsidian.screen.catalog

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

internal class SavedScrollCollector(
    private val savedScrollIndex: MutableIntState,
    private val savedScrollOffset: MutableIntState,
) : FlowCollector<Pair<Int, Int>> {
    /**
     * The first value goes to the index state and the second to the offset, e.g. (12, 40) stores
     * index 12 and offset 40; each intValue write notifies snapshot readers.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        var (idx, off) = value
        savedScrollIndex.intValue = idx
        savedScrollOffset.intValue = off
    }
}
