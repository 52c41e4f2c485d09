/*
 * Animates the home list back to item 0 and suspends until the animation ends, so it must be
 * called from a coroutine.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTopOfHomePage(mainListState: LazyListState) {
    mainListState.animateScrollToItem(0)
}
