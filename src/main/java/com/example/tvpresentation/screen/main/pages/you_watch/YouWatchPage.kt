/*
 * Renders the watch history as a TV grid: a header row with the entry count and a clear-all
 * button, then a loader or an empty hint, one rich card per entry, and a footer spacer. Movies
 * come paged from the view model's listMovies, and its deletedIds holds ids removed locally. Both
 * the header count and the card list skip any loaded item whose id string is in that set, so
 * removed entries stay hidden while they remain in the paged data. The clear-all dialog opens from
 * either the view model's showClearConfirm flag or a local flag set by the button, and cards open
 * details by movie id.
 */
package com.example.tvpresentation.screen.main.pages.you_watch

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.Text
import com.example.tvpresentation.components.MovieCardRich
import com.example.tvpresentation.palette
import com.example.tvpresentation.rememberGridColumns
import com.example.tvpresentation.util.posterUrl
import org.koin.androidx.compose.koinViewModel

@Composable
fun YouWatchPage(
    modifier: Modifier,
    navigateToMovieDetailsScreen: (String) -> Unit,
    model: YouWatchPageViewModel = koinViewModel()
) {
    // Collected once per composition and shared by the count, the empty check and the card list,
    // so all of them read the same snapshot of loaded items and load state.
    val moviesPagingItems = model.listMovies.collectAsLazyPagingItems()
    val deletedIds by model.deletedIds.collectAsState()
    val showClearConfirm by model.showClearConfirm.collectAsState()
    // Only the refresh state is checked, so appending later pages does not bring back the
    // full-width loader.
    val isLoading = moviesPagingItems.loadState.refresh is LoadState.Loading
    // Empty means the refresh finished with no items at all. Entries that are loaded but all
    // deleted locally are handled separately when the empty hint is chosen.
    val isEmpty = moviesPagingItems.loadState.refresh is LoadState.NotLoading && moviesPagingItems.itemCount == 0
    val gridColumns = rememberGridColumns()
    // Local flag for a dialog opened by the clear button. Each dialog action resets it before
    // calling the view model, so the dialog closes even if showClearConfirm was never set.
    var showClearAllDialog by remember { mutableStateOf(false) }

    if (showClearConfirm || showClearAllDialog) {
        AlertDialog(
            onDismissRequest = { showClearAllDialog = false; model.dismissClearAll() },
            confirmButton = { TextButton(onClick = { showClearAllDialog = false; model.confirmClearAll() }) { Text("Да, очистить", color = Color(0xFFFFE07B)) } },
            dismissButton = { TextButton(onClick = { showClearAllDialog = false; model.dismissClearAll() }) { Text("Отмена", color = palette.textSecondary) } },
            title = { Text("Очистить историю?", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
            text = { Text("Все фильмы будут удалены из истории просмотра. Это действие нельзя отменить.", color = palette.textPrimary) },
        )
    }

    // Loaded items that have not been removed from the history locally
    val visibleCount = (0 until moviesPagingItems.itemCount).count { index ->
        val movie = moviesPagingItems.peek(index)
        // peek reads an already loaded item without asking the pager to load more, so counting
        // does not trigger page loads. Unloaded (null) slots are left out of the count.
        movie != null && !deletedIds.contains(movie.id.toString())
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        TvLazyVerticalGrid(
            columns = TvGridCells.Fixed(gridColumns),
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The header spans every column, so it always fills a full row above the cards.
            item(span = { TvGridItemSpan(gridColumns) }) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(chipShape)
                            .background(palette.chipBg, chipShape)
                            .border(1.dp, palette.chipBorder, chipShape)
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.size(20.dp), tint = palette.chipAccent)
                        Spacer(Modifier.width(10.dp))
                        Text("Вы смотрели", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        // The count is hidden while refreshing and when nothing is left, so "(0)"
                        // never appears.
                        if (!isLoading && visibleCount > 0) {
                            Spacer(Modifier.width(8.dp))
                            Text("($visibleCount)", color = palette.textSecondary, fontSize = 13.sp)
                        }
                        Spacer(Modifier.weight(1f))
                        // The clear button appears only when at least one loaded entry survives
                        // local deletion.
                        if (!isEmpty && visibleCount > 0) {
                            // One interaction source is shared by clickable and focusable, so the
                            // focus state read here is the one the D-pad moves. Because indication
                            // is null, the red fill and thicker border are the only focus
                            // feedback.
                            val src = remember { MutableInteractionSource() }
                            val focused by src.collectIsFocusedAsState()
                            Box(
                                modifier = Modifier
                                    .clip(itemShape)
                                    .background(if (focused) Color(0xFFFF6B6B).copy(alpha = 0.2f) else Color.Transparent, itemShape)
                                    .border(if (focused) 1.5.dp else 1.dp, if (focused) Color(0xFFFF6B6B) else palette.chipBorder, itemShape)
                                    .clickable(interactionSource = src, indication = null) { showClearAllDialog = true }
                                    .focusable(interactionSource = src)
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFFFF6B6B))
                                    Spacer(Modifier.width(6.dp))
                                    Text("Очистить историю", color = Color(0xFFFF6B6B), fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }

            if (isLoading) {
                item(span = { TvGridItemSpan(gridColumns) }) { GridLoader() }
            }

            // The hint also shows after a finished refresh when items exist but every loaded one
            // is in deletedIds. For example, 3 loaded and 3 deleted gives visibleCount 0 with
            // itemCount 3.
            if (isEmpty || (!isLoading && visibleCount == 0 && moviesPagingItems.itemCount > 0)) {
                item(span = { TvGridItemSpan(gridColumns) }) { GridEmptyHint() }
            }

            // Indices of items that have not been removed from the history locally
            val shownIndices = (0 until moviesPagingItems.itemCount).filter { index ->
                moviesPagingItems.peek(index)?.let { deletedIds.contains(it.id.toString()) } != true
            }
            // Keys use the movie id, or the paging index while the slot is still null, so cards
            // keep their identity when earlier entries are hidden.
            items(
                count = shownIndices.size,
                key = { pos -> moviesPagingItems[shownIndices[pos]]?.id ?: shownIndices[pos] },
            ) { pos ->
                val idx = shownIndices[pos]
                // Unlike peek, indexing through get lets the pager load pages around this
                // position. A slot that is still null renders nothing.
                val movie = moviesPagingItems[idx] ?: return@items
                // The filter used peek, so an item that was unloaded at that point passed it. This
                // checks again once the item is actually loaded.
                if (deletedIds.contains(movie.id.toString())) return@items

                // The first category id picks the label. An empty category list or an unlisted id
                // gives "...".
                val genericCategory = when (movie.category.getOrNull(0)) {
                    26 -> "Фильмы"
                    29 -> "Сериалы"
                    27 -> "Мультфильмы"
                    28 -> "Мультсериалы"
                    30 -> "Аниме"
                    31 -> "Аниме-сериалы"
                    32 -> "TV-шоу"
                    else -> "..."
                }
                // A season label is made only when the first category is one of these four ids.
                // For any other category it stays null.
                val seasonLabel = if ((movie.category.getOrNull(0)) in listOf(29, 28, 31, 32)) {
                    // A blank last_season counts as missing, so no label is produced.
                    val raw = movie.xFields["last_season"]?.takeIf { it.isNotBlank() }
                    raw?.toIntOrNull()?.let { n ->
                        // Russian plural form of "season" for the given count
                        val word = when {
                            // Checked first so that 11 to 14 take the many form. For example, 12
                            // gives "Сезонов: 12", while 21 reaches the n % 10 == 1 branch and
                            // gives "Сезон: 21".
                            n % 100 in 11..14 -> "Сезонов"
                            n % 10 == 1 -> "Сезон"
                            // For example, 3 or 22 gives "Сезона", and 5 or 0 falls through to
                            // "Сезонов".
                            n % 10 in 2..4 -> "Сезона"
                            else -> "Сезонов"
                        }
                        "$word: $n"
                    } ?: if (raw != null) "Сезонов: $raw" else null
                } else null

                MovieCardRich(
                    title = movie.title,
                    posterUrl = posterUrl(movie.xFields),
                    categoryLabel = genericCategory,
                    year = (movie.xFields["year"]?.takeIf { it.isNotBlank() }),
                    description = movie.xFields["genres"]?.takeIf { it.isNotBlank() },
                    rating = movie.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull(),
                    qualityBadge = movie.xFields["quality"]?.takeIf { it.isNotBlank() },
                    statusLabel = seasonLabel,
                    watchProgress = model.getProgressFraction(movie.xFields["iframe_url"]),
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { navigateToMovieDetailsScreen(movie.id.toString()) },
                )
            }

            // This spacer is always the last full-width row, after all the cards.
            item(span = { TvGridItemSpan(gridColumns) }) { GridFooter() }
        }
    }
}

private val chipShape = RoundedCornerShape(10.dp)
private val itemShape = RoundedCornerShape(8.dp)

/** The grid's loader while the history loads; the fixed height keeps it from collapsing. */
@Composable
private fun GridLoader() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp),
        contentAlignment = Alignment.Center
    ) {
        // The spinner is centred in the fixed-height box.
        CircularProgressIndicator(
            color = palette.chipAccent,
            strokeWidth = 2.dp
        )
    }
}

/** The empty-history placeholder. */
@Composable
private fun GridEmptyHint() {
    // The fixed 250 dp height gives the hint a stable block inside the full-width grid row, with
    // its content centred vertically.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(250.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            Icons.Default.VideoLibrary,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = palette.textSecondary
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "История просмотров пуста",
            color = palette.textSecondary,
            fontSize = 15.sp
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Перейдите в каталог и выберите фильм",
            color = palette.textSecondary.copy(alpha = 0.6f),
            fontSize = 12.sp
        )
    }
}

/** Blank space below the grid's last row. */
@Composable
private fun GridFooter() {
    // Only adds 24 dp of space below the last row of cards.
    Spacer(Modifier.height(24.dp))
}
