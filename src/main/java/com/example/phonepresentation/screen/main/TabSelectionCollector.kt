package com.example.phonepresentation.screen.main

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.FlowCollector

class TabSelectionCollector(
    private val vm: MainScreenViewModel,
    private val handle: SavedStateHandle
) : FlowCollector<Int?> {
    // Applies a saved tab once, then clears it so it is not restored again.
    override suspend fun emit(value: Int?) {
        // A null value means no tab is pending, so the current page stays unchanged.
        if (value != null) {
            vm.updateSelectedPage(value)
            handle.remove<Int>("restore_tab")
        }
    }
}
