/*
 * Renders the favourites page as one lazy grid: a header with count, search field, sort toggle and
 * clear-all button, then loading or empty rows, then movies grouped into collapsible category
 * sections. Movies come from the view model's paging flow. Locally deleted ids and the search
 * query are filtered out here, over the already loaded items, and groupByCategory then orders the
 * sections. Scroll position lives in the view model: one effect restores it once, another writes
 * it back only after the restored flag is set, and a movie click resets that flag before
 * navigating. The list reloads each time isSelected becomes true.
 */
package com.example.phonepresentation.screen.main.pages.favorite

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.phonepresentation.palette
import com.example.phonepresentation.rememberPhoneGridColumns
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

val FavoriteChipShape = RoundedCornerShape(12.dp)
/**
 * Corner shape for search box, sort chip, section headers and movie cards; unlike
 * FavoriteChipShape it is private to this file.
 */
private val itemShape = RoundedCornerShape(8.dp)

/**
 * Section order used by groupByCategory, which sorts by index in this list. Entries must match
 * categoryLabel's strings exactly; a label missing here sorts after all listed ones.
 */
private val CATEGORY_ORDER = listOf(
    "Фильмы", "Сериалы", "Мультфильмы", "Мультсериалы",
    "Аниме", "Аниме-сериалы", "TV-шоу", "Другое",
)

/**
 * Only the first element of item.category decides the label; getOrNull yields null for an empty
 * list, so empty lists and unmatched ids both fall to "Другое". For example, category [29, 26]
 * gives "Сериалы", and the 26 is ignored.
 */
internal fun categoryLabel(item: MovieModel): String = when (item.category.getOrNull(0)) {
    26 -> "Фильмы"
    29 -> "Сериалы"
    27 -> "Мультфильмы"
    28 -> "Мультсериалы"
    30 -> "Аниме"
    31 -> "Аниме-сериалы"
    32 -> "TV-шоу"
    else -> "Другое"
}

/**
 * groupBy keeps movies in their incoming order inside each group, so the order chosen by sortOrder
 * survives within a section. Example: [Аниме A, Фильмы B, Аниме C] becomes [("Фильмы", [B]),
 * ("Аниме", [A, C])].
 */
private fun groupByCategory(
    list: List<MovieModel>
): List<Pair<String, List<MovieModel>>> {
    return list
        .groupBy { categoryLabel(it) }
        .toList()
        .sortedBy { (label, _) ->
            val idx = CATEGORY_ORDER.indexOf(label)
            if (idx >= 0) idx else Int.MAX_VALUE
        }
}

@Composable
fun FavoritePage(
    modifier: Modifier,
    navigateToMovieDetailsScreen: (String) -> Unit,
    isSelected: Boolean = true,
    vm: FavoritePageViewModel = koinViewModel()
) {
    // Keyed on isSelected, so this runs on first composition and on every change; it reloads only
    // on the change to true, and deselecting the page does nothing.
    LaunchedEffect(isSelected) {
        if (isSelected) {
            vm.loadListMovies(true)
        }
    }

    // Remembered so the lambda keeps its identity across recompositions until vm or the callback
    // changes. resetFavoriteScrollRestored runs before navigating because the restore effect below
    // proceeds only while vm.favoriteScrollRestored is false.
    val onMovieClick = remember(vm, navigateToMovieDetailsScreen) {
        { id: String ->
            vm.resetFavoriteScrollRestored()
            navigateToMovieDetailsScreen(id)
        }
    }

    // Paging items; below, peek reads an item without signalling access to paging, while indexing
    // with get does signal it.
    val listMovies = vm.listMovies.collectAsLazyPagingItems()
    val authState by vm.authState.collectAsState()
    val sortOrder by vm.sortOrder.collectAsState()
    val searchQuery by vm.searchQuery.collectAsState()
    val clearAllState by vm.clearAllState.collectAsState()
    val deletedIds by vm.deletedIds.collectAsState()
    val columns = rememberPhoneGridColumns()
    // A column-count change creates a fresh state at the top of the grid; together with
    // key(columns) below, the whole grid is rebuilt, and any later position comes only from the
    // view model's saved values.
    val gridState = remember(columns) { LazyGridState() }
    // Only the refresh state counts here; append loading of further pages shows no spinner.
    val isLoading = listMovies.loadState.refresh is LoadState.Loading
    // True only after a finished refresh with no items; while refreshing, isEmpty and isLoading
    // cannot both hold.
    val isEmpty = listMovies.loadState.refresh is LoadState.NotLoading && listMovies.itemCount == 0

    var showClearDialog by remember { mutableStateOf(false) }
    // Holds category labels, not ids; it lives in remember, so it survives recomposition but not
    // recreation of the composition, and labels of sections that vanish stay in the set.
    var collapsedCategories by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Восстановить позицию скролла после возврата с детали
    LaunchedEffect(listMovies.itemCount) {
        // Runs again whenever the loaded item count changes, for example after each appended page;
        // a new count cancels a run still waiting in delay.
        val totalItems = listMovies.itemCount + 1
        if (totalItems <= 0) return@LaunchedEffect
        // Once the position has been restored, later page loads never scroll the grid again.
        if (vm.favoriteScrollRestored) return@LaunchedEffect

        val savedIndex = vm.favoriteScrollIndex
        // A saved position at the very top (index 0, offset 0) needs no scroll, so it only marks
        // the restore as done.
        val shouldRestore = savedIndex > 0 || vm.favoriteScrollOffset > 0

        if (!shouldRestore || totalItems <= 0) {
            vm.markFavoriteScrollRestored()
            return@LaunchedEffect
        }

        // Waits 100 ms before reading gridState.layoutInfo; if itemCount changes meanwhile, this
        // coroutine is cancelled and restarted with the new count.
        delay(100)

        // Clamps the saved index to the last grid index that exists now, counting the header,
        // status and section rows as well as movies. A clamped target uses offset 0.
        val targetIndex = minOf(savedIndex, (gridState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
        val targetOffset = if (targetIndex == savedIndex) vm.favoriteScrollOffset else 0
        gridState.scrollToItem(targetIndex, targetOffset)
        // Example: saved index 40 with only 25 grid items gives target 24 at offset 0; the flag
        // stays unset, so the next itemCount change tries again to reach 40 with its saved offset.
        if (targetIndex == savedIndex) {
            vm.markFavoriteScrollRestored()
        }
    }

    // Сохранять позицию при скролле
    LaunchedEffect(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset) {
        // Saving waits for the restore; otherwise the initial top position, or a clamped partial
        // scroll, would overwrite the saved index before it could be reached. Keyed on both index
        // and offset, so it runs on every scroll step.
        if (vm.favoriteScrollRestored) {
            vm.updateFavoriteScroll(
                gridState.firstVisibleItemIndex,
                gridState.firstVisibleItemScrollOffset
            )
        }
    }

    // The confirm button starts clearAllFavorites and closes the dialog at once; the outcome is
    // observed through clearAllState below.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.clearAllFavorites()
                    showClearDialog = false
                }) { Text("Да") }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) {
                    Text("Нет")
                }
            },
            title = { Text("Очистить избранное?") },
            text = { Text("Все фильмы будут удалены из избранного.") },
        )
    }

    // Отслеживание состояния очистки
    when (clearAllState?.status) {
        // On FAILURE, dismissClearAllState is called once each time this branch enters
        // composition; a null state or any other status does nothing here.
        ResultModel.Status.FAILURE -> {
            // Ошибка очистки — сбрасываем состояние
            LaunchedEffect(Unit) {
                vm.dismissClearAllState()
            }
        }

        else -> {}
    }

    // Число загруженных элементов без локально удалённых
    val visibleCount = (0 until listMovies.itemCount).count { index ->
        val movie = listMovies.peek(index)
        // Counts loaded, non-null movies whose id, as a string, is not in deletedIds; the search
        // query is ignored, so the header count stays the same while filtering. Example: 20 loaded
        // with 3 deleted gives 17.
        movie != null && !deletedIds.contains(movie.id.toString())
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(16.dp),
    ) {
        // Throws away the grid's composition when the column count changes, matching the new
        // gridState created above.
        key(columns) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.padding(horizontal = 0.dp),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.Start),
            ) {
                // Header row spanning all columns; it is always grid index 0, so saved scroll
                // indices count it too.
                item(span = { GridItemSpan(columns) }) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Заголовок раздела — плашка
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(FavoriteChipShape)
                                .background(palette.chipBg, FavoriteChipShape)
                                .border(1.dp, palette.chipBorder, FavoriteChipShape)
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Favorite,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFFFF6B6B),
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = "Избранное",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The count appears only after refresh completes and when at least one
                            // movie remains visible.
                            if (!isLoading && visibleCount > 0) {
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = "($visibleCount)",
                                    color = palette.textSecondary,
                                    fontSize = 13.sp,
                                )
                            }
                        }

                        // Поиск и сортировка
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(itemShape)
                                    .background(palette.chipBg, itemShape)
                                    .border(1.dp, palette.chipBorder, itemShape)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Search,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = palette.textSecondary,
                                )
                                Spacer(Modifier.width(8.dp))
                                // Each keystroke goes to vm.setSearchQuery, and the field shows
                                // the value read back from vm.searchQuery; filtering happens below
                                // on loaded items only.
                                BasicTextField(
                                    value = searchQuery,
                                    onValueChange = { vm.setSearchQuery(it) },
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                                        color = Color.White,
                                        fontSize = 14.sp,
                                    ),
                                    singleLine = true,
                                    cursorBrush = SolidColor(palette.chipAccent),
                                    decorationBox = { inner ->
                                        if (searchQuery.isEmpty()) {
                                            // Placeholder appears only for an exactly empty query;
                                            // a query of spaces hides it while still matching
                                            // everything, since the filter uses isBlank.
                                            Text(
                                                text = "Поиск по избранному",
                                                color = palette.textSecondary,
                                                fontSize = 14.sp,
                                            )
                                        }
                                        inner()
                                    },
                                )
                            }
                            Box(
                                modifier = Modifier
                                    .clip(itemShape)
                                    .background(palette.chipBg, itemShape)
                                    .border(1.dp, palette.chipBorder, itemShape)
                                    .clickable {
                                        // Toggles between the two orders; any order other than
                                        // NEWEST_FIRST switches to NEWEST_FIRST, and the label
                                        // below uses the same test.
                                        vm.setSortOrder(
                                            if (sortOrder == FavoriteSortOrder.NEWEST_FIRST) {
                                                FavoriteSortOrder.OLDEST_FIRST
                                            } else {
                                                FavoriteSortOrder.NEWEST_FIRST
                                            }
                                        )
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            ) {
                                Text(
                                    text = if (sortOrder == FavoriteSortOrder.NEWEST_FIRST) {
                                        "Сначала новые ▼"
                                    } else {
                                        "Сначала старые ▲"
                                    },
                                    color = palette.textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                        }

                        // Clear-all needs authState.data to be exactly true (null or false hide
                        // it) and at least one movie not locally deleted.
                        if (!isEmpty && authState.data == true && visibleCount > 0) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                            ) {
                                TextButton(onClick = { showClearDialog = true }) {
                                    Text(
                                        text = "Очистить всё",
                                        color = palette.textSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }

                        // Same exact-true check on authState.data as the clear button.
                        if (authState.data == true) {
                            Text(
                                text = "Избранное сохраняется в аккаунте и синхронизируется между устройствами",
                                modifier = Modifier.padding(vertical = 4.dp),
                                color = palette.textSecondary.copy(alpha = 0.7f),
                                fontSize = 11.sp,
                            )
                        }
                    }
                }

                // Spinner row under the header during refresh; the header, search and sort
                // controls stay usable.
                if (isLoading) {
                    item(span = { GridItemSpan(columns) }) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = palette.chipAccent)
                        }
                    }
                }

                // && binds tighter than ||, so this shows on an empty refresh or when every loaded
                // movie is locally deleted. Example: 5 loaded, all in deletedIds, not loading:
                // visibleCount 0, so the message shows. A search with no matches does not show it,
                // because visibleCount ignores the query.
                if (isEmpty || !isLoading && visibleCount == 0 && listMovies.itemCount > 0) {
                    item(span = { GridItemSpan(columns) }) {
                        Text(
                            text = "В избранном пока ничего нет",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 32.dp),
                            color = palette.textSecondary,
                            fontSize = 14.sp,
                        )
                    }
                }

                // Rebuilt on every composition of the grid content from all loaded items. Unlike
                // peek above, listMovies[index] reports access to paging, so reaching the last
                // loaded index can start loading the next page.
                val filtered = buildList {
                    for (index in 0 until listMovies.itemCount) {
                        val movie = listMovies[index]
                        // Keeps non-null movies not deleted locally whose title contains the query
                        // ignoring case; for example "matrix" matches "The Matrix", and a blank
                        // query keeps all.
                        if (movie != null &&
                            !deletedIds.contains(movie.id.toString()) &&
                            (searchQuery.isBlank() || movie.title.contains(searchQuery, ignoreCase = true))
                        ) {
                            add(movie)
                        }
                    }
                }

                // Each section becomes a full-width header item followed by its movies; collapsing
                // a section removes its movie items, so later grid indices shift.
                for ((category, movies) in groupByCategory(filtered)) {
                    // Read during composition and captured by the click lambda and chevron target
                    // below.
                    val isCollapsed = collapsedCategories.contains(category)
                    item(key = "section_$category", span = { GridItemSpan(columns) }) {
                        // The chevron turns to -90 degrees when collapsed and back to 0 when
                        // expanded, animated between the two.
                        val rotation by animateFloatAsState(
                            targetValue = if (isCollapsed) -90f else 0f,
                            label = "chevron_$category",
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp)
                                .clip(itemShape)
                                .background(palette.chipBg, itemShape)
                                .border(1.dp, palette.chipBorder, itemShape)
                                .clickable {
                                    // Assigns a new set rather than mutating, so the state change
                                    // triggers recomposition.
                                    collapsedCategories = if (isCollapsed) {
                                        collapsedCategories - category
                                    } else {
                                        collapsedCategories + category
                                    }
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "$category (${movies.size})",
                                color = palette.chipAccent,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowDown,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(18.dp)
                                    .rotate(rotation),
                                tint = palette.chipAccent,
                            )
                        }
                    }

                    // A collapsed section keeps only its header row, with the count still showing
                    // its full size.
                    if (!isCollapsed) {
                        // Items are keyed by movie id so cards keep their remembered focus state
                        // when sections above collapse or filtering changes positions.
                        items(movies, key = { it.id }) { movie ->
                            var isFocused by remember { mutableStateOf(false) }
                            // The border turns to the accent colour while the card has focus;
                            // onFocusChanged sits before clickable, so it sees the focus of the
                            // clickable card.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(itemShape)
                                    .background(palette.chipBg, itemShape)
                                    .border(
                                        1.dp,
                                        if (isFocused) palette.chipAccent else palette.chipBorder,
                                        itemShape,
                                    )
                                    .onFocusChanged { isFocused = it.isFocused }
                                    .clickable { onMovieClick(movie.id.toString()) }
                                    .padding(8.dp),
                            ) {
                                // Titles are cut to at most two lines so cards in a row stay close
                                // in height.
                                Text(
                                    text = movie.title,
                                    color = Color.White,
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
