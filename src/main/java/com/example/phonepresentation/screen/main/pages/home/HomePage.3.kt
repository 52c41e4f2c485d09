/*
 * Builds the home screen as one pull-to-refresh LazyColumn. From the top, it shows an optional
 * sync banner, the search history, a hero carousel, Continue Watching, New Releases, Popular, a
 * catalog title and a paged catalog grid with a loading footer. Two overlays sit on top: a
 * scroll-to-top button and the AI assistant widget. Paged lists and uiState come in from the
 * caller, and user actions go back out through the callbacks or direct viewModel calls. The
 * catalog's column count and its placeholder height both come from one card width, so the grid
 * stays even at any screen width.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.example.domain.model.MovieModel
import com.example.phonepresentation.palette
import kotlinx.coroutines.launch

/**
 * Holds the single width that sets both how many catalog columns fit on screen and how tall the
 * empty grid slots are.
 */
private object HomePageTokens {
    val MaxCardWidth: Dp = 180.dp
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomePage(
    viewModel: HomePageViewModel,
    uiState: HomePageUiState,
    searchQuery: String,
    isSearching: Boolean,
    searchHistory: List<String>,
    heroItems: LazyPagingItems<MovieModel>,
    continueWatchingItems: LazyPagingItems<MovieModel>,
    newReleases: LazyPagingItems<MovieModel>,
    popularItems: LazyPagingItems<MovieModel>,
    catalogItems: LazyPagingItems<MovieModel>,
    onGenreClick: (GenreModel) -> Unit,
    onMovieClick: (MovieModel) -> Unit,
    onRefresh: () -> Unit
) {
    // Wrapped in State so the Continue Watching item's content reads rowScrolling and
    // continueHeaderShape from the newest uiState, not from the value captured when the lambda was
    // created.
    val currentUiState by rememberUpdatedState(uiState)
    // Каталог стартует со своих собственных первых items — без дублирования.
    val catalogOffset = 0
    // The width is an integer in dp from the current configuration, so rotation or a window resize
    // yields a new value and recomputes columns.
    val screenWidthDp = androidx.compose.ui.platform.LocalConfiguration.current.screenWidthDp
    // Uses integer division, for example 412 / 180 = 2 columns and 720 / 180 = 4. Any width under
    // 180 gives 0, which coerceAtLeast raises to 1. That keeps the later division by columns from
    // ever dividing by zero.
    val columns = remember(screenWidthDp) {
        val maxCardWidth = HomePageTokens.MaxCardWidth.value.toInt()
        (screenWidthDp / maxCardWidth).coerceAtLeast(1)
    }
    // Высота пустого слота grid-строки: MaxCardWidth=180, постер-ratio 2:3.
    val posterHeight = HomePageTokens.MaxCardWidth * 1.5f
    // Because this is rememberSaveable, a dismissed banner stays hidden across recreation that
    // restores saved state. Otherwise it starts visible.
    var showSyncBanner by rememberSaveable { mutableStateOf(true) }
    val context = androidx.compose.ui.platform.LocalContext.current
    // Read only when context changes, so the flag stays fixed for the life of this composition
    // under the same context.
    val bannerEnabled = remember(context) {
        com.example.phonepresentation.ui.resume.syncConfigStore(context).getConfig().watermarkEnabled
    }
    // Флаг анимации hero-карусели.
    val heroEnabled = remember(context) {
        com.example.phonepresentation.ui.theme.heroAnimationConfigStore(context)
            .isCarouselEnabled()
    }
    // The same heroEnabled flag feeds both this animation state and the HeroCarouselConfig passed
    // to the carousel below.
    val heroState = rememberHeroAnimationState(mutableStateOf(heroEnabled))
    // itemCount is 0 until the first page arrives, so the hero and Continue Watching sections are
    // absent before then rather than empty.
    val showHero = heroItems.itemCount > 0
    val showContinueWatching = continueWatchingItems.itemCount > 0
    // Always true, so the list runs edge to edge with no padding of its own, and each section adds
    // 16dp horizontally through sectionModifier. The else branches only matter if this becomes
    // false.
    val fullBleed = true
    // Горизонтальный отступ секций, когда сам список идёт от края до края.
    val sectionModifier = if (fullBleed) Modifier.padding(horizontal = 16.dp) else Modifier
    // Collected as Compose State, so each emission of aiUpdates recomposes the screen and
    // refreshes the assistant widget.
    val aiUpdates by viewModel.aiUpdates.collectAsState()
    // Единый LazyListState: позиция scroll-а нужна для FAB scroll to top.
    val listState = rememberLazyListState()
    // Tied to this composition and used only to run the suspending scroll animation from the FAB
    // click.
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // The refresh spinner follows isSearching, so it stays visible for as long as a search is
    // running, not just after a pull. A pull calls onRefresh.
    androidx.compose.material3.pulltorefresh.PullToRefreshBox(
        isRefreshing = isSearching,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize()
    ) {
        // Every entry has a fixed string key, so the scroll position holds when sections above
        // appear or disappear.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .then(if (fullBleed) Modifier else Modifier.padding(horizontal = 16.dp)),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // Баннер синхронизации — первый пункт списка при непустой истории,
            // только без поиска и пока его не скрыли.
            val topEntry: MovieModel? = if (
                bannerEnabled && showSyncBanner && searchQuery.isBlank() && !isSearching &&
                continueWatchingItems.itemCount > 0
            ) continueWatchingItems[0] else null
            // topEntry is null when the first Continue Watching entry is still an unloaded
            // placeholder, and in that case no banner is added.
            if (topEntry != null) {
                // Dismissing sets showSyncBanner to false, which drops this item on the next
                // composition.
                item(key = "sync_banner") {
                    SyncHistoryBanner(
                        item = topEntry,
                        onOpen = { onMovieClick(topEntry) },
                        onDismiss = { showSyncBanner = false },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }

            // Unlike the show sections, this strip does not depend on isSearching or searchQuery,
            // only on the history list being non-empty.
            if (searchHistory.isNotEmpty()) {
                item(key = "search_history") {
                    SearchHistoryStrip(
                        history = searchHistory,
                        viewModel = viewModel
                    )
                }
            }

            if (showHero) {
                item(key = "hero_carousel") {
                    HeroCarouselSection(
                        items = heroItems,
                        config = HeroCarouselConfig(enabled = heroEnabled),
                        onMovieClick = onMovieClick,
                        fullBleed = fullBleed,
                        animationState = heroState
                    )
                }
            }

            if (showContinueWatching) {
                item(key = "continue_watching") {
                    // The ID is converted to Long for the viewModel. Both remove actions go to the
                    // viewModel instead of to this function's callbacks.
                    ContinueWatchingSection(
                        items = continueWatchingItems,
                        onMovieClick = onMovieClick,
                        onRemove = { movie -> viewModel.removeFromContinueWatching(movie.id.toLong()) },
                        onRemoveOldest = { count -> viewModel.removeOldestFromContinueWatching(count) },
                        isScrolling = currentUiState.rowScrolling,
                        headerShape = currentUiState.continueHeaderShape,
                        modifier = sectionModifier.padding(vertical = 8.dp)
                    )
                }
            }

            // Новинки — первый шоу-блок после Continue Watching.
            if (!isSearching && searchQuery.isBlank() &&
                newReleases.itemCount > 0
            ) {
                // Hidden during any search or non-blank query, so search results follow right
                // after Continue Watching.
                item(key = "new_releases") {
                    NewReleasesSection(
                        items = newReleases,
                        onMovieClick = onMovieClick,
                        modifier = sectionModifier.padding(vertical = 8.dp)
                    )
                }
            }

            // Популярное — отдельная карусель между новинками и каталогом
            if (!isSearching && searchQuery.isBlank() &&
                popularItems.itemCount > 0
            ) {
                // Uses the same search gate as New Releases, so both show carousels appear or
                // vanish together.
                item(key = "popular") {
                    PopularSection(
                        items = popularItems,
                        onMovieClick = onMovieClick,
                        modifier = sectionModifier.padding(vertical = 8.dp)
                    )
                }
            }

            // Always present, so the list has a label even when the catalog has zero rows. Only
            // the wording changes with the search state.
            item(key = "catalog_title") {
                SectionLabel(
                    text = if (isSearching || searchQuery.isNotBlank()) {
                        "Search results"
                    } else {
                        "Catalog"
                    },
                    modifier = sectionModifier.padding(vertical = 12.dp)
                )
            }

            // This is a ceiling division. For example, 7 items in 3 columns gives remaining = 7
            // and (7 + 2) / 3 = 3 rows, and the last row holds one card and two placeholders. With
            // 0 items there are 0 rows.
            val remaining = (catalogItems.itemCount - catalogOffset).coerceAtLeast(0)
            // Ceil (+columns-1) — иначе хвостовые <columns items пагинация теряет.
            val catalogRows = (remaining + columns - 1) / columns

            // Grid-каталог: `columns` постеров на строку. Пустые слоты (для последней
            // неполной строки или ещё не загруженных items) — Box-плейсхолдеры
            // высотой постера.
            items(
                count = catalogRows,
                key = { rowIndex -> "catalog_row-$rowIndex" }
            ) { rowIndex ->
                val firstIndex = rowIndex * columns + catalogOffset
                // Only the last row gets the extra 16dp bottom padding, which keeps space between
                // the grid and the footer or the end of the list.
                Row(
                    modifier = sectionModifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 6.dp)
                        .then(if (rowIndex == catalogRows - 1) Modifier.padding(bottom = 16.dp) else Modifier),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each slot takes weight(1f), so cards and placeholders split the row width
                    // equally and every row lines up column by column.
                    repeat(columns) { colIndex ->
                        val absoluteIndex = firstIndex + colIndex
                        // Indexes past itemCount only occur in the last row, where they become
                        // fillers below.
                        if (absoluteIndex < catalogItems.itemCount) {
                            // catalogItems[absoluteIndex] — LazyPagingItems с prefetch;
                            // триггерит fetch при приближении к концу списка.
                            val movie = catalogItems[absoluteIndex]
                            // A null movie means that position is counted but not yet loaded. The
                            // empty Box keeps its slot at poster size until the data arrives.
                            if (movie != null) {
                                PosterCard(
                                    movie = movie,
                                    onClick = { onMovieClick(movie) },
                                    modifier = Modifier.weight(1f),
                                    showLabel = false
                                )
                            } else {
                                // The height is 180dp × 1.5 = 270dp, which matches a poster at the
                                // 2:3 ratio.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(posterHeight)
                                )
                            }
                        } else {
                            // Placeholder для пустых слотов последней строки — держит grid ровным.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(posterHeight)
                            )
                        }
                    }
                }
            }

            // Индикатор подгрузки следующей страницы каталога.
            if (catalogItems.loadState.append is LoadState.Loading) {
                // Shown only while the next catalog page is appending, and removed once the append
                // state changes.
                item(key = "loading_footer") {
                    Box(
                        modifier = sectionModifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
        }

        // FAB прокрутки вверх — появляется, когда firstVisibleItemIndex > 2.
        if (listState.firstVisibleItemIndex > 2) {
            // Index 3 or later must be first visible. Reading firstVisibleItemIndex here
            // recomposes the screen whenever that index crosses the threshold.
            FloatingActionButton(
                onClick = {
                    coroutineScope.launch {
                        // animateScrollToItem suspends, which is why the click launches it in the
                        // composition-bound scope.
                        listState.animateScrollToItem(0)
                    }
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                containerColor = palette.chipAccent,
                contentColor = Color.White
            ) {
                Icon(
                    imageVector = Icons.Default.ArrowUpward,
                    contentDescription = "Scroll to top"
                )
            }
        }

        // Anchored to the bottom-start corner, opposite the FAB at bottom-end, and drawn above the
        // list inside the refresh box.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(16.dp)
        ) {
            // The widget's visible state comes straight from viewModel fields, and each action
            // goes back to a viewModel method. Item clicks use the same onMovieClick path as every
            // list section.
            AiAssistantWidget(
                updates = aiUpdates,
                dismissedIds = viewModel.aiDismissedIds,
                isCollapsed = viewModel.aiMinimized,
                hasAutoShown = viewModel.aiHasAutoShown,
                onItemClick = { movie -> onMovieClick(movie) },
                onItemDismiss = { viewModel.dismissAiUpdate(it) },
                onExpand = { viewModel.expandAiAssistant() },
                onCollapse = { viewModel.collapseAiAssistant() },
                onDismissAll = { viewModel.dismissAllAiUpdates() }
            )
        }
    }
}
