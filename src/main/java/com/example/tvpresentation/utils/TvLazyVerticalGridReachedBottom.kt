/*
 * Returns true only when the last visible item's index equals totalItemsCount minus buffer and is
 * not index 0.
 */
package com.example.tvpresentation.utils

import androidx.tv.foundation.lazy.grid.TvLazyGridState

fun TvLazyGridState.reachedBottom(buffer: Int = 1): Boolean {
    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
    return lastVisibleItem?.index != 0 &&
            lastVisibleItem?.index == layoutInfo.totalItemsCount - buffer
}
