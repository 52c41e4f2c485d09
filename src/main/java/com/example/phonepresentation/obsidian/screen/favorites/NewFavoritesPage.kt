/*
 * Renders the favourites tab: a sign-in prompt when the user is known to be signed out, otherwise
 * a single vertical grid with a header block, loading and empty rows, collapsible category
 * sections and a recommendations footer. Paged favourites, the sign-in state, sort order, search
 * text, deleted ids, the clear-all result and recommendations all come from FavoritePageViewModel
 * as Compose state. Loaded movies are filtered by deleted ids and the search text, then grouped
 * into sections by categoryLabel and ordered by CATEGORY_ORDER. Scroll position is shared with the
 * view model through a restored flag: the saved position is restored first, only then is the live
 * position recorded, and opening a movie clears the flag so the next visit restores again.
 */
package com.example.phonepresentation.obsidian.screen.favorites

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.collectAsLazyPagingItems
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.phonepresentation.palette as Palette
import com.example.phonepresentation.rememberPhoneGridColumns
import com.example.phonepresentation.obsidian.components.HorizontalMovieCard
import com.example.phonepresentation.screen.main.pages.favorite.FavoritePageViewModel
import com.example.phonepresentation.screen.main.pages.favorite.FavoriteSortOrder
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel
import kotlin.math.min

/**
 * Internal rather than private, so other files in the module can reuse the header chip shape.
 */
internal val FavoriteChipShape = RoundedCornerShape(12.dp)
/**
 * Shape shared by the search field, sort chip and section headers in this file.
 */
private val itemShape = RoundedCornerShape(8.dp)

/**
 * Section order on screen; entries must match the strings returned by categoryLabel exactly,
 * because groupByCategory sorts by their index here.
 */
private val CATEGORY_ORDER = listOf(
    "Фильмы", "Сериалы", "Мультфильмы", "Мультсериалы",
    "Аниме", "Аниме-сериалы", "TV-шоу", "Другое"
)

// The first category id decides which section a movie belongs to
internal fun categoryLabel(movie: MovieModel): String = when (movie.category.getOrNull(0)) {
    // An empty category list gives null at index 0, which falls through to "Другое" like any
    // unmapped id.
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
 * groupBy keeps the order in which labels are first met and the order of movies inside each group,
 * and sortedBy is stable, so each section lists its movies in the paging order. A label missing
 * from CATEGORY_ORDER gets Int.MAX_VALUE and sorts after all known ones. Example: labels met as
 * Аниме, Фильмы, Аниме give sections Фильмы(1), Аниме(2).
 */
private fun groupByCategory(list: List<MovieModel>): List<Pair<String, List<MovieModel>>> =
    list.groupBy(::categoryLabel)
        .toList()
        .sortedBy { CATEGORY_ORDER.indexOf(it.first).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }

/**
 * Takes the navigation callbacks, the tab-selection flag that drives reloading, and a view model
 * that defaults to one resolved by Koin.
 */
@Composable
fun NewFavoritesPage(
    navigateToMovieDetailsScreen: (id: String) -> Unit,
    onNavigateToLogin: () -> Unit,
    isSelected: Boolean,
    vm: FavoritePageViewModel = koinViewModel()
) {
    // Checks the sign-in and reloads the list each time the page becomes selected, not only on
    // first composition.
    LaunchedEffect(isSelected) { if (isSelected) { vm.checkAuth(); vm.loadListMovies(true) } }

    // Clears the restored flag before leaving, so when this page is shown again the restore effect
    // below scrolls back to the saved position instead of treating it as done. Both favourite
    // cards and recommendation cards navigate through it.
    val onSelect: (String) -> Unit = { id ->
        vm.resetFavoriteScrollRestored()
        navigateToMovieDetailsScreen(id)
    }
    val listMovies    = vm.listMovies.collectAsLazyPagingItems()
    val authState     by vm.authState.collectAsState()
    val sortOrder     by vm.sortOrder.collectAsState()
    val searchQuery   by vm.searchQuery.collectAsState()

    val clearAllState by vm.clearAllState.collectAsState()
    val deletedIds    by vm.deletedIds.collectAsState()
    val forYouMovies  by vm.forYouMovies.collectAsState()


    val columns       = rememberPhoneGridColumns()
    // Remembered per column count, so a new count yields a fresh LazyGridState that starts at the
    // first item.
    val gridState = remember(columns) { LazyGridState() }

    // Only the refresh load counts here; appending further pages does not show the spinner.
    val isRefreshing  = listMovies.loadState.refresh is androidx.paging.LoadState.Loading
    // Both parts must hold: while a refresh is still loading, isEmpty stays false even with zero
    // items, so the spinner and the empty message do not show together.
    val isEmpty       = listMovies.loadState.refresh is androidx.paging.LoadState.NotLoading
            && listMovies.itemCount == 0

    var showConfirm   by remember { mutableStateOf(false) }
    // Held only by remember in this composition, not in the view model, so collapsed sections
    // reset when this composable leaves the composition.
    var collapsedCategories by remember { mutableStateOf(emptySet<String>()) }

    // Restore the saved scroll position once the list has items
    LaunchedEffect(listMovies.itemCount) {
        val totalCount = listMovies.itemCount + 1
        // Once the view model reports the position restored, further item-count changes do nothing
        // here.
        if (totalCount <= 0 || vm.favoriteScrollRestored) return@LaunchedEffect
        val targetIndex = vm.favoriteScrollIndex
        // A saved index and offset of zero or less mean the top is already correct, so the flag is
        // set without scrolling, which also lets the tracking effect below start recording.
        if (targetIndex <= 0 && vm.favoriteScrollOffset <= 0) {
            vm.markFavoriteScrollRestored()
            return@LaunchedEffect
        }
        // If itemCount changes during this wait, LaunchedEffect cancels this run and starts a new
        // one with the new count.
        delay(100)
        // If the saved index is past what is laid out, the grid scrolls to the last reachable index
        // with offset 0 and restoration stays pending. The limit uses the grid's own item count,
        // which includes section headers, and waits for a later page load to reach the target.
        val gridCount = maxOf(totalCount, gridState.layoutInfo.totalItemsCount)
        // Example: saved index 40 with offset 120 and a grid count of 25 gives index 24 with
        // offset 0 and no flag; once the count reaches 60, the next run scrolls to 40 with offset
        // 120 and marks the position restored.
        val safeIndex = min(targetIndex, (gridCount - 1).coerceAtLeast(0))
        val safeOffset = if (safeIndex == targetIndex) vm.favoriteScrollOffset else 0
        gridState.scrollToItem(safeIndex, safeOffset)
        if (safeIndex == targetIndex) {
            vm.markFavoriteScrollRestored()
        }
    }

    // Keyed on both index and offset, so it relaunches on every scroll step and the view model
    // always holds the latest position.
    LaunchedEffect(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset) {
        // Skipped before restoration so the grid's starting position 0/0 does not overwrite the
        // saved position before it has been applied.
        if (!vm.favoriteScrollRestored) return@LaunchedEffect
        vm.updateFavoriteScroll(
            gridState.firstVisibleItemIndex,
            gridState.firstVisibleItemScrollOffset
        )
    }

    // Confirming starts clearAllFavorites and closes the dialog; dismissing or cancelling only
    // closes it.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = { TextButton(onClick = { vm.clearAllFavorites(); showConfirm = false }) { Text("Подтвердить") } },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Отмена") } },
            title = { Text("Очистить избранное?") },
            text = { Text("Все фильмы и сериалы будут удалены из избранного.") }
        )
    }
    // The effect enters the composition when the result turns FAILURE and runs once, clearing the
    // state; it runs again only if a later failure appears after the state has been cleared.
    if (clearAllState?.status == ResultModel.Status.FAILURE) LaunchedEffect(Unit) { vm.dismissClearAllState() }

    // peek reads loaded items without reporting access to the paging library, so counting does not
    // start page loads. Null placeholders and deleted ids are excluded but the search text is not,
    // so this is the favourites total, not the match count. Example: 20 loaded, 3 null, 2 deleted
    // gives 15.
    val resultCount = (0 until listMovies.itemCount).count { i ->
        listMovies.peek(i).let { it != null && it.id.toString() !in deletedIds }
    }

    // Only an explicit false shows the prompt; a null value falls through to the grid.
    if (authState.data == false) {
        Box(Modifier.fillMaxSize().background(Palette.background), contentAlignment = Alignment.Center) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.padding(32.dp)
            ) {
                Icon(Icons.Default.FavoriteBorder, null, Modifier.size(64.dp), tint = Palette.textSecondary.copy(0.5f))
                Text("Войдите в аккаунт", color = Palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Избранное доступно только для зарегистрированных пользователей. Войдите, чтобы сохранять фильмы и сериалы.",
                    color = Palette.textSecondary, fontSize = 14.sp, lineHeight = 20.sp
                )
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Palette.chipAccent)
                        .clickable { onNavigateToLogin() }.padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) { Text("Войти", color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            }
        }
        // Returning here leaves the grid and both scroll effects' visible results out of this
        // composition pass.
        return
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Palette.background).padding(16.dp)) {
        // key(columns) rebuilds the whole grid subtree when the column count changes, matching the
        // fresh gridState above.
        key(columns) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.padding(horizontal = 0.dp),
                state = gridState,
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.Start),
            ) {
                // The header is always index 0 and spans every column, so it sits above all
                // sections.
                item(span = { GridItemSpan(columns) }) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(FavoriteChipShape)
                                .background(Palette.chipBg, FavoriteChipShape)
                                .border(1.dp, Palette.chipBorder, FavoriteChipShape)
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Favorite, null, Modifier.size(20.dp), tint = Color(0xFFFF6B6B))
                            Spacer(Modifier.width(10.dp))
                            Text("Избранное", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // The count is hidden while refreshing and when it is zero.
                            if (!isRefreshing && resultCount > 0) {
                                Spacer(Modifier.width(6.dp))
                                Text("($resultCount)", color = Palette.textSecondary, fontSize = 13.sp)
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the search field all the row width left over after
                            // the sort chip.
                            Row(
                                Modifier
                                    .weight(1f)
                                    .clip(itemShape)
                                    .background(Palette.chipBg, itemShape)
                                    .border(1.dp, Palette.chipBorder, itemShape)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = Palette.textSecondary)
                                Spacer(Modifier.width(8.dp))
                                BasicTextField(
                                    value = searchQuery,
                                    onValueChange = { vm.setSearchQuery(it) },
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color.White, fontSize = 14.sp),
                                    singleLine = true,
                                    cursorBrush = SolidColor(Palette.chipAccent),
                                    decorationBox = { inner ->
                                        if (searchQuery.isEmpty()) {
                                            Text("Поиск по избранному", color = Palette.textSecondary, fontSize = 14.sp)
                                        }
                                        inner()
                                    }
                                )
                            }
                            Box(
                                Modifier
                                    .clip(itemShape)
                                    .background(Palette.chipBg, itemShape)
                                    .border(1.dp, Palette.chipBorder, itemShape)
                                    .clickable {
                                        // Any order other than NEWEST_FIRST switches to
                                        // NEWEST_FIRST, so the chip always toggles between the two
                                        // orders.
                                        vm.setSortOrder(
                                            if (sortOrder == FavoriteSortOrder.NEWEST_FIRST) FavoriteSortOrder.OLDEST_FIRST
                                            else FavoriteSortOrder.NEWEST_FIRST
                                        )
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                            ) {
                                Text(
                                    if (sortOrder == FavoriteSortOrder.NEWEST_FIRST) "Сначала новые ▼" else "Сначала старые ▲",
                                    color = Palette.textSecondary, fontSize = 12.sp
                                )
                            }
                        }
                        // Clear-all needs a finished non-empty load, an explicit signed-in state
                        // and at least one movie not already deleted.
                        if (!isEmpty && authState.data == true && resultCount > 0) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                TextButton(onClick = { showConfirm = true }) { Text("Очистить всё") }
                            }
                        }
                        // Shown only when the sign-in state is explicitly true, not when it is
                        // null.
                        if (authState.data == true) {
                            Text(
                                "Избранное сохраняется в аккаунте и синхронизируется между устройствами",
                                modifier = Modifier.padding(vertical = 4.dp),
                                color = Palette.textSecondary.copy(alpha = 0.7f),
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                if (isRefreshing) {
                    item(span = { GridItemSpan(columns) }) {
                        Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Palette.chipAccent)
                        }
                    }
                }

                // && binds tighter than ||, so the message shows either when a finished refresh
                // returned nothing, or when items are loaded but none remain after placeholders
                // and deleted ids are removed. A search that matches nothing does not show it,
                // because resultCount ignores the query.
                if (isEmpty || !isRefreshing && resultCount == 0 && listMovies.itemCount > 0) {
                    item(span = { GridItemSpan(columns) }) {
                        Text(
                            "В избранном пока ничего нет",
                            modifier = Modifier.padding(vertical = 24.dp),
                            color = Palette.textSecondary,
                            fontSize = 14.sp
                        )
                    }
                }

                // Rebuilt on every composition of the grid content, so deletions, search changes
                // and new pages take effect immediately.
                val filtered = buildList {
                    for (i in 0 until listMovies.itemCount) {
                        // Indexing with get, unlike peek above, reports access to the paging
                        // library, which is what drives loading of further pages.
                        val movie = listMovies[i]
                        // A blank query keeps every title; otherwise the title must contain the
                        // query, ignoring case.
                        if (movie != null && movie.id.toString() !in deletedIds &&
                            (searchQuery.isBlank() || movie.title.contains(searchQuery, ignoreCase = true))
                        ) {
                            add(movie)
                        }
                    }
                }

                // Sections with no matching movies never appear, since grouping only sees the
                // filtered list.
                for ((category, movies) in groupByCategory(filtered)) {
                    val collapsed = category in collapsedCategories
                    // The key depends only on the label, so each section header keeps its identity
                    // while movies are added, removed or collapsed.
                    item(key = "section_$category", span = { GridItemSpan(columns) }) {
                        // The chevron turns to -90 degrees when collapsed and back to 0 when
                        // expanded, animated on each toggle.
                        val rotation by animateFloatAsState(if (collapsed) -90f else 0f, label = "chevron_$category")
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp)
                                .clip(itemShape)
                                .background(Palette.chipBg, itemShape)
                                .border(1.dp, Palette.chipBorder, itemShape)
                                .clickable {
                                    // Assigning a new set, rather than changing one in place, is
                                    // what makes Compose see the change and recompose.
                                    collapsedCategories =
                                        if (collapsed) collapsedCategories - category else collapsedCategories + category
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                "$category (${movies.size})",
                                color = Palette.chipAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                            )
                            Icon(
                                Icons.Default.KeyboardArrowDown, null,
                                Modifier.size(18.dp).rotate(rotation),
                                tint = Palette.chipAccent
                            )
                        }
                    }
                    // A collapsed section keeps its header and count but adds no card items, so
                    // the grid's item count drops accordingly.
                    if (!collapsed) {
                        // Each card swipes away (end to start) to leave the favourites.
                        val itemContent = NewFavoritesItemContent(movies, vm, onSelect)
                        items(movies.size, key = { movies[it].id }) { itemContent.invoke(this, it) }
                    }
                }

                // The footer is added only when there are recommendations, and always after the
                // last section.
                if (forYouMovies.isNotEmpty()) {
                    item(key = "for_you_footer", span = { GridItemSpan(columns) }) {
                        Column(Modifier.padding(top = 24.dp, bottom = 8.dp)) {
                            Text(
                                "Рекомендуем для вас",
                                modifier = Modifier.padding(bottom = 10.dp),
                                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold
                            )
                            val forYou = forYouMovies
                            // A nested horizontal grid needs a bounded height inside the vertical
                            // grid, so the fixed 545 dp holds exactly three rows of cards.
                            LazyHorizontalGrid(
                                rows = GridCells.Fixed(3),
                                modifier = Modifier.height(545.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Keys live in this nested grid only and are built from the
                                // recommendation id with a fixed prefix.
                                items(forYou.size, key = { "for_you_${forYou[it].id}" }) { index ->
                                    HorizontalMovieCard(
                                        forYou[index],
                                        onCardClick = { onSelect(forYou[index].id.toString()) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
