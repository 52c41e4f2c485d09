/*
 * Suspends while animating the list to item 0, so it needs a coroutine.
 */
package com.example.phonepresentation.screen.main.pages.catalog

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollCatalogToTop(catalogListState: LazyListState) {
    catalogListState.animateScrollToItem(0)
}
