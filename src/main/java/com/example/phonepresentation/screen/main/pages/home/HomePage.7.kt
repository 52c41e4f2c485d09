/*
 * Compose pieces for the home catalog list, each an extension on LazyItemScope so it can be
 * emitted inside a lazy list item. CategoryTitle chooses a heading from the filter and search
 * state. MovieRow lays out one grid row by turning its row and column into an index into the paged
 * movie items. LoadingIndicator shows a centered spinner. They share the palette colors and
 * RowSpacing, while scrollToTop and categoryRowKey serve the list that hosts these items.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems

import com.example.domain.model.MovieModel
import com.example.phonepresentation.palette
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Vertical gap between two rows of the movie grid.
private val RowSpacing = 20.dp

// Stable lazy-list key for each catalog row.
private fun categoryRowKey(index: Int): Any = "cat_$index"

// Scrolls the list back to its first item.
private fun scrollToTop(scope: CoroutineScope, state: LazyListState) {
    // animateScrollToItem suspends, so it runs in a coroutine on the given scope and this function
    // returns at once.
    scope.launch { state.animateScrollToItem(0) }
}

@Composable
private fun LazyItemScope.CategoryTitle(
    hasFilters: Boolean,
    searchQuery: String,
    modifier: Modifier
) {
    val title = when {
        // A query that is only whitespace counts as no search, so it keeps the plain catalog
        // heading.
        hasFilters || searchQuery.isNotBlank() -> "По вашим фильтрам"
        else -> "Каталог"
    }
    Text(
        text = title,
        modifier = Modifier.then(modifier).padding(bottom = 8.dp),
        color = palette.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun LazyItemScope.MovieRow(
    startIndex: Int,
    rowIndex: Int,
    columns: Int,
    itemSpacing: Dp,
    lazyMovieItems: LazyPagingItems<MovieModel>,
    rowCount: Int,
    onMovieClick: (String) -> Unit,
    modifier: Modifier
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .padding(horizontal = itemSpacing.coerceAtMost(8.dp)),
        horizontalArrangement = Arrangement.spacedBy(itemSpacing, Alignment.Start),
        verticalAlignment = Alignment.Top
    ) {
        repeat(columns) { cellIndex ->
            val globalIndex = startIndex + rowIndex * columns + cellIndex
            if (globalIndex < lazyMovieItems.itemCount) {
                // A null result is a not-yet-loaded placeholder and gets an empty cell.
                // key(movie.id) ties the card's composition state to the movie rather than to its
                // position.
                lazyMovieItems[globalIndex]?.let { movie ->
                    key(movie.id) {
                        // Every cell, empty or not, takes weight 1f, so all columns share the
                        // width equally.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            HomeMovieCard(
                                movie = movie,
                                onClick = { onMovieClick(movie.id.toString()) },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                } ?: Spacer(Modifier.weight(1f))
            } else {
                // Cells past itemCount fill out a short last row so its cards keep the same width
                // as full rows.
                Spacer(Modifier.weight(1f))
            }
        }
    }
    // The gap is added only between rows, never after the last one.
    if (rowIndex < rowCount - 1) {
        Spacer(Modifier.height(RowSpacing))
    }
}

@Composable
private fun LazyItemScope.LoadingIndicator(modifier: Modifier) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = palette.chipAccent
        )
    }
}
