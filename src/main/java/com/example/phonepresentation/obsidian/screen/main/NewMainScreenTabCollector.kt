/*
 * Applies a restored tab index from a flow to the main screen view model, then deletes the saved
 * restore key.
 */
package com.example.phonepresentation.obsidian.screen.main

import androidx.lifecycle.SavedStateHandle
import com.example.phonepresentation.screen.main.MainScreenViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class NewMainScreenTabCollector(
    private val vm: MainScreenViewModel,
    private val handle: SavedStateHandle
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Null emissions do nothing, so neither the page nor the saved key changes.
        value?.let {
            vm.updateSelectedPage(it)
            // For example, emitting 2 selects page 2, and only after that is "restore_tab"
            // removed.
            handle.remove<Int>("restore_tab")
        }
    }
}
