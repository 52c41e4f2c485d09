/*
 * Turns a per-movie span function into the (scope, index) form that the grid calls. The function
 * runs in the grid's span scope on items[index].
 */
package com.example.phonepresentation.screen.main.pages.favorite

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.domain.model.MovieModel

class FavoriteItemSpan(
    private val span: LazyGridItemSpanScope.(MovieModel) -> GridItemSpan,
    private val items: List<MovieModel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
