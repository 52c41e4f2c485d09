/*
 * Adapts a per-item span function to the index-based span signature a lazy grid takes, passing the
 * span scope through unchanged and reading the item at that index.
 */
package com.example.phonepresentation.obsidian.screen.favorites

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanLambda(
    val span: (scope: LazyGridItemSpanScope, item: Any) -> GridItemSpan,
    val items: List<Any>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
