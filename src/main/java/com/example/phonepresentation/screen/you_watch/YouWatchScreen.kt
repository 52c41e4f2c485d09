/*
 * Shows the user's watch history as a paged, swipe-to-delete grid of movie cards with a header, a
 * clear-all dialog and loading and empty messages. Paged items come from the view model's
 * listMovies and are filtered against its deletedIds set before display. The grid scroll position
 * is saved in the model and restored when the screen returns: restoring must finish and set the
 * restored flag before tracking starts writing positions back. Opening a details screen clears
 * that flag so the next visit restores again.
 */
package com.example.phonepresentation.screen.you_watch

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.example.phonepresentation.components.MovieCardRich
import com.example.phonepresentation.palette
import com.example.phonepresentation.rememberPhoneGridColumns
import com.example.phonepresentation.util.posterUrl
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel
import kotlin.math.min

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YouWatchScreen(
    navigateToMovieDetailsScreen: (String) -> Unit,
    onBack: (() -> Unit)? = null,
    model: YouWatchScreenViewModel = koinViewModel(),
) {
    // The back handler is registered only when a callback is given; without one, back presses go
    // to whatever handler sits below this screen.
    if (onBack != null) {
        BackHandler(onBack = onBack)
    }

    // Keyed on Unit, so the load request runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        model.loadListMovies()
    }

    val listMovies = model.listMovies.collectAsLazyPagingItems()
    val deletedIds by model.deletedIds.collectAsState()
    val showClearAll by model.showClearConfirm.collectAsState()

    val columns = rememberPhoneGridColumns()
    // The grid state is keyed on the column count, so a change in columns starts a fresh state at
    // the top; the saved position is only reapplied while the restored flag is still false.
    val gridState = remember(columns) { androidx.compose.foundation.lazy.grid.LazyGridState() }

    val movieCount = listMovies.itemCount
    val isLoading = listMovies.loadState.refresh is LoadState.Loading
    // Empty means a finished refresh with zero items; during loading or after a refresh error
    // neither flag is set, so the grid shows only the header.
    val isEmpty = listMovies.loadState.refresh is LoadState.NotLoading && movieCount == 0

    // The restored flag is reset before navigating so that coming back to this screen triggers a
    // fresh scroll restore.
    val openDetails: (String) -> Unit = { id ->
        model.resetYouWatchScrollRestored()
        navigateToMovieDetailsScreen(id)
    }

    // Restores the saved scroll position once items are available; retried while the list is still too short.
    LaunchedEffect(movieCount, listMovies.loadState.append.endOfPaginationReached) {
        val count = listMovies.itemCount
        if (count <= 0) return@LaunchedEffect
        if (model.youWatchScrollRestored) return@LaunchedEffect
        val savedIdx = model.youWatchScrollIndex
        val savedOff = model.youWatchScrollOffset
        // When nothing was saved, the flag is set without scrolling, which also lets the tracking
        // effect below start recording positions.
        if (savedIdx <= 0 && savedOff <= 0) {
            model.markYouWatchScrollRestored()
            return@LaunchedEffect
        }
        // If the item count or the end-of-pagination flag changes during this 100 ms wait, the
        // effect is cancelled and restarted with the new values.
        delay(100)
        // The index is clamped to the loaded items; for example a saved index 40 with 25 items
        // scrolls to 24 with offset 0, and when the next page brings the count to 50 the effect
        // reruns and scrolls to 40 with the saved offset.
        val targetIdx = min(savedIdx, (count - 1).coerceAtLeast(0))
        val offsetForScroll = if (targetIdx == savedIdx) model.youWatchScrollOffset else 0
        gridState.scrollToItem(targetIdx, offsetForScroll)
        // The restore is marked done when the exact saved index is reached or no further page can
        // load. Otherwise a clamped scroll leaves it pending for the next page.
        if (targetIdx == savedIdx || listMovies.loadState.append.endOfPaginationReached) {
            model.markYouWatchScrollRestored()
        }
    }

    // Positions are recorded only after the restore is done; otherwise the fresh grid's 0, 0 would
    // overwrite the saved position before it could be applied.
    LaunchedEffect(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset) {
        if (!model.youWatchScrollRestored) return@LaunchedEffect
        model.updateYouWatchScroll(
            gridState.firstVisibleItemIndex,
            gridState.firstVisibleItemScrollOffset,
        )
    }

    // Dialog visibility comes from the model's showClearConfirm flow, so both buttons and an
    // outside tap just call back into the model, which decides when it closes.
    if (showClearAll) {
        AlertDialog(
            onDismissRequest = model::dismissClearAll,
            confirmButton = {
                TextButton(onClick = model::confirmClearAll) { Text("Очистить", color = RedAccent) }
            },
            dismissButton = {
                TextButton(onClick = model::dismissClearAll) { Text("Отмена", color = palette.textSecondary) }
            },
            title = { Text("Очистить историю?", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
            text = { Text("Будет удалён весь список просмотренного.", color = palette.textSecondary, fontSize = 13.sp) }
        )
    }

    // Placeholder slots that are still null are skipped, and ids are compared as strings because
    // deletedIds holds string ids.
    val filteredSnapshot = buildList {
        for (i in 0 until movieCount) {
            val m = listMovies[i] ?: continue
            if (m.id.toString() !in deletedIds) add(m)
        }
    }
    val uiList = filteredSnapshot

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        state = gridState,
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header spans every column so it sits above the grid as a single full-width row.
        item(span = { GridItemSpan(columns) }) {
            Column(
                modifier = Modifier.padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(historyChipShape)
                        .background(palette.chipBg, historyChipShape)
                        .border(1.dp, palette.chipBorder, historyChipShape)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.History, null, Modifier.size(20.dp), palette.chipAccent)
                    Spacer(Modifier.width(10.dp))
                    Text("Вы смотрели", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The count is the filtered list size, so locally deleted titles are already
                    // excluded from it.
                    if (!isLoading && uiList.isNotEmpty()) {
                        Spacer(Modifier.width(6.dp))
                        Text("(${uiList.size})", color = palette.textSecondary, fontSize = 13.sp)
                    }
                }
                // The clear-all button appears only when there is at least one visible title to
                // clear.
                if (!isEmpty && uiList.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = model::requestClearAll) {
                            Text("Очистить", color = RedAccent, fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        if (isLoading) {
            item(span = { GridItemSpan(columns) }) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
                    Text("Загрузка истории...", color = palette.textSecondary, fontSize = 14.sp)
                }
            }
        }

        // The empty message also covers the case where items are loaded but every one of them is
        // hidden by deletedIds.
        if (isEmpty || (!isLoading && uiList.isEmpty() && listMovies.itemCount > 0)) {
            item(span = { GridItemSpan(columns) }) {
                Box(modifier = Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
                    Text("История пуста", color = palette.textSecondary, fontSize = 14.sp)
                }
            }
        }

        // Lazy grid keys must be unique, so each movie id can appear only once in uiList.
        items(count = uiList.size, key = { uiList[it].id }) { i ->
            val movie = uiList[i]
            // Keyed on the movie id, this flag stops removeItem from being called a second time
            // for the same title if the effect reruns.
            var deleteTriggered by remember(movie.id) { mutableStateOf(false) }
            // Only an end-to-start swipe is accepted as a settled value; any other target is
            // refused, so the row snaps back.
            val dismissState = rememberSwipeToDismissBoxState(
                confirmValueChange = { value ->
                    value == SwipeToDismissBoxValue.EndToStart
                },
            )
            LaunchedEffect(dismissState.currentValue) {
                if (!deleteTriggered && dismissState.currentValue == SwipeToDismissBoxValue.EndToStart) {
                    deleteTriggered = true
                    // The model is asked to remove the id only after this 250 ms pause following
                    // the swipe settling.
                    delay(250)
                    model.removeItem(movie.id.toString())
                }
            }
            SwipeToDismissBox(
                state = dismissState,
                backgroundContent = {
                    Box(
                        modifier = Modifier.fillMaxSize().clip(historyItemShape).background(Color(0xFFDC2626)),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = Color.White, modifier = Modifier.padding(end = 16.dp).size(24.dp))
                    }
                },
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true,
            ) {
                // Only the first category id is checked; ids 29, 28, 31 and 32 count as series and
                // get a seasons tag, and a missing or unknown id gives the placeholder label.
                val isSeries = movie.category.firstOrNull() in listOf(29, 28, 31, 32)
                val typeLabel = when (movie.category.firstOrNull()) {
                    26 -> "Фильмы"
                    29 -> "Сериалы"
                    27 -> "Мультфильмы"
                    28 -> "Мультсериалы"
                    30 -> "Аниме"
                    31 -> "Аниме-сериалы"
                    32 -> "TV-шоу"
                    else -> "..."
                }
                // The last_season field picks a plural form: 1 or 21 gives "Сезон", 3 gives
                // "Сезона", 5 gives "Сезонов", and 12 gives "Сезонов" because the 11..14 check
                // runs before the last-digit checks. Text that is not a number is shown as it
                // stands, and a blank or missing field gives no tag.
                val seasonsText = if (isSeries) {
                    movie.xFields["last_season"]?.takeIf { it.isNotBlank() }?.let { raw ->
                        val n = raw.toIntOrNull()
                        if (n != null) {
                            val w = when {
                                n % 100 in 11..14 -> "Сезонов"
                                n % 10 == 1 -> "Сезон"
                                n % 10 in 2..4 -> "Сезона"
                                else -> "Сезонов"
                            }
                            "$w: $n"
                        } else "Сезонов: $raw"
                    }
                } else null
                Column {
                MovieCardRich(
                    title = movie.title,
                    posterUrl = posterUrl(movie.xFields),
                    categoryLabel = typeLabel,
                    subtitle = movie.xFields["year"]?.takeIf { it.isNotBlank() },
                    description = movie.xFields["genres"]?.takeIf { it.isNotBlank() },
                    rating = movie.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull(),
                    badge = movie.xFields["quality"]?.takeIf { it.isNotBlank() },
                    tag = seasonsText,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { openDetails(movie.id.toString()) },
                )
                // The stored watch progress of the title, under its card.
                movie.xFields["iframe_url"]?.let(model::getProgressFraction)?.let { fraction ->
                    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                }
                }
            }
        }

        // The trailing full-width spacer keeps the last row of cards clear of the bottom edge.
        item(span = { GridItemSpan(columns) }) {
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Internal rather than private, so other files in the module can reuse the header chip shape.
 */
internal val historyChipShape = RoundedCornerShape(12.dp)

/**
 * Clips the red delete background behind a swiped card to rounded corners.
 */
private val historyItemShape = RoundedCornerShape(8.dp)

/** The red of the clear and delete actions (the same as in ComposableSingletonsYouWatchScreen). */
private val RedAccent = Color(0xFFFF6B6B)
