/*
 * A home screen in Compose that shows a searchable, filterable paged catalogue. A fixed header
 * holds the search field, search-mode chips, autocomplete suggestions, category chips and a row of
 * active-filter chips. Below it, a pull-to-refresh list shows optional section rows and then a
 * grid built one row at a time. All data and selection state is read from the view model `vm`, and
 * every user action calls back into it. Before the list is built, the function can return early
 * with a skeleton, an error or an empty state. Scroll position is saved to the view model only
 * after a one-time restore pass has set `homeScrollRestored`.
 */
package com.example.phonepresentation.screen.main.pages.home

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.example.phonepresentation.components.FiltersDialog
import com.example.phonepresentation.palette
import com.example.phonepresentation.rememberPhoneGridColumns
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * One shape is used for the clip, background and border of the search-mode and category chips, so
 * the fill and the outline follow the same corners.
 */
private val ChipShape = RoundedCornerShape(12.dp)

/**
 * `navigateToMovieDetailsScreen` receives the tapped item's id, and `onNavigateToContentRequest`
 * receives the current search text. `vm` comes from Koin unless a caller passes one in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomePage(
    modifier: Modifier,
    navigateToMovieDetailsScreen: (id: String) -> Unit,
    isUserLoggedIn: Boolean,
    onNavigateToContentRequest: (String) -> Unit,
    onNavigateToLogin: () -> Unit,
    vm: HomePageViewModel = koinViewModel(),
) {
    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        vm.loadListMovies()
        vm.loadContinueWatching(false)
    }
    // This re-runs whenever `isUserLoggedIn` changes, but only a change to true triggers a call.
    // If the user is already logged in on first composition, both this effect and the one above
    // run, so `loadContinueWatching` is called with false and also with true.
    LaunchedEffect(isUserLoggedIn) {
        if (isUserLoggedIn) {
            vm.loadContinueWatching(true)
        }
    }
    // Clearing the restore flag on dispose means the restore effect below runs again the next time
    // this screen is composed.
    DisposableEffect(Unit) {
        onDispose { vm.resetHomeScrollRestored() }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // `addObserver` brings a new observer up to the owner's current state. If the owner is already
    // resumed, ON_RESUME is delivered at once, which adds one more `loadContinueWatching(true)`
    // call.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.loadContinueWatching(true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose ties it to this composition. Because `lifecycleOwner`
        // is the key, a new owner gets a fresh registration.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Every section, carousel and grid cell uses this one callback, so `saveSearchQuery` runs
    // before any navigation to details.
    val onMovieClick: (String) -> Unit = { id ->
        vm.saveSearchQuery()
        navigateToMovieDetailsScreen(id)
    }

    // Unlike the values below, `searchText` is read straight from the view model without
    // collecting a flow.
    val searchText = vm.searchText
    // Each paging flow becomes a LazyPagingItems. Their `itemCount` and `loadState` decide which
    // sections exist and which early return is taken.
    val listMovies = vm.listMovies.collectAsLazyPagingItems()
    val continueWatching = vm.continueWatchingPaging.collectAsLazyPagingItems()
    val heroItems = vm.heroListMovies.collectAsLazyPagingItems()
    val newReleases = vm.newReleases.collectAsLazyPagingItems()
    val popular = vm.popular.collectAsLazyPagingItems()
    // These three StateFlows feed the continue-watching row and its visibility check.
    val youWatchIds by vm.youWatchIds.collectAsState()
    val isContinueWatchingLoading by vm.isContinueWatchingLoading.collectAsState()
    val seriesUpdates by vm.seriesUpdates.collectAsState()

    // `isRefreshing` is set to true only by a pull gesture. The refresh-state effect further down
    // clears it.
    var isRefreshing by remember { mutableStateOf(false) }
    val pullToRefreshState = rememberPullToRefreshState()
    // This flag drives the scroll-to-top button. The throttled `snapshotFlow` collector inside the
    // refresh box is the only thing that writes it.
    var isHeaderVisible by remember { mutableStateOf(true) }
    // `lastUpdateTime` holds the time in milliseconds of the last accepted index change. Starting
    // at 0 makes the first change always pass the 300 ms check.
    var lastUpdateTime by remember { mutableStateOf(0L) }

    var showFilters by remember { mutableStateOf(false) }
    val config = LocalConfiguration.current
    // `isLandscape` adds vertical padding to the search row and is one of the two inputs that
    // enable the wide hero layout.
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // The arguments are positional: first the dismiss lambda, then six selection callbacks in the
    // order category, genre, rating from, rating to, year from, year to, then the six current
    // labels (each pair's `.second`) in the same order.
    if (showFilters) {
        FiltersDialog(
            { showFilters = false },
            { vm.onCategorySelected(it) },
            { vm.onGenreSelected(it) },
            { vm.onKpFromSelected(it) },
            { vm.onKpToSelected(it) },
            { vm.onYearFromSelected(it) },
            { vm.onYearToSelected(it) },
            vm.currentCategory.second,
            vm.currentGenre.second,
            vm.currentKpFrom.second,
            vm.currentKpTo.second,
            vm.currentYearFrom.second,
            vm.currentYearTo.second,
        )
    }

    // A width of 600 dp or more counts as a tablet. This adds horizontal list padding and enables
    // the wide hero layout.
    val isTablet = config.screenWidthDp >= 600
    // Filters count as active when any code (`.first`) is non-empty, whatever its label is. For
    // example, tapping the "Фильмы" chip stores code "26", which makes this true. That hides the
    // hero and both section rows and empties the search history.
    val hasActiveFilters = vm.currentCategory.first.isNotEmpty()
        || vm.currentGenre.first.isNotEmpty()
        || vm.currentKpFrom.first.isNotEmpty()
        || vm.currentKpTo.first.isNotEmpty()
        || vm.currentYearFrom.first.isNotEmpty()
        || vm.currentYearTo.first.isNotEmpty()

    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // фиксированная шапка
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The search box takes all remaining width through weight(1f). There are no other
            // children in this row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = if (isLandscape) 4.dp else 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The border switches to the accent color as soon as the text is non-blank,
                // matching the tint of the search icon.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.elevatedSurface.copy(alpha = 0.9f))
                        .border(
                            1.dp,
                            if (searchText.isNotBlank()) palette.chipAccent.copy(alpha = 0.4f)
                            else palette.divider,
                            RoundedCornerShape(14.dp),
                        )
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (searchText.isNotBlank()) palette.chipAccent else palette.textSecondary,
                        )
                        Spacer(Modifier.width(10.dp))
                        // The Box stacks the hint under the text field. The hint is composed only
                        // while the text is blank, so it disappears on the first character.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            if (searchText.isBlank()) {
                                // The hint follows `vm.searchType`. "title" and any unknown type
                                // fall through to the general movies-and-series hint.
                                val hint = when (vm.searchType) {
                                    "actors"    -> "Введите имя актёра"
                                    "directors" -> "Введите имя режиссёра"
                                    "year"      -> "Введите год"
                                    "country"   -> "Введите страну"
                                    else        -> "Поиск фильмов и сериалов"
                                }
                                Text(text = hint, color = palette.textSecondary, fontSize = 14.sp)
                            }
                            // The field shows `vm.searchText` and sends every edit to
                            // `searchContent`, so typed text only appears once the view model
                            // exposes it again.
                            BasicTextField(value = searchText, onValueChange = { vm.searchContent(it) },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = palette.textPrimary, fontSize = 14.sp),
                                keyboardOptions = if (vm.searchType == "year") KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                                singleLine = true,
                                cursorBrush = SolidColor(palette.chipAccent),
                            )
                        }
                        Spacer(Modifier.width(6.dp))
                        // This button calls `loadListMovies()` without an argument.
                        // Pull-to-refresh passes true, and only pull-to-refresh sets
                        // `isRefreshing`.
                        IconButton(onClick = { vm.loadListMovies() }) {
                            Icon(imageVector = Icons.Default.Refresh, contentDescription = "Обновить",
                                tint = palette.chipAccent, modifier = Modifier.size(20.dp))
                        }
                        // This only opens the dialog. The filter values change through the
                        // dialog's callbacks.
                        IconButton(onClick = { showFilters = true }) {
                            Icon(imageVector = Icons.Default.FilterList,
                                contentDescription = "Фильтры", tint = palette.textSecondary, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // переключатель типа поиска (всегда видим)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair maps a mode key to its chip label. The key is compared with
                // `vm.searchType` and passed to `setSearchType`. "year" also switches the keyboard
                // to numbers.
                val searchModes = listOf("title" to "Название", "actors" to "Актёр", "directors" to "Режиссёр", "country" to "Страна", "year" to "Год")
                searchModes.forEach { (mode, label) ->
                    val active = vm.searchType == mode
                    Box(
                        modifier = Modifier
                            .clip(ChipShape)
                            .background(
                                if (active) palette.chipAccent.copy(alpha = 0.16f)
                                else palette.elevatedSurface.copy(alpha = 0.6f)
                            )
                            .border(
                                1.dp,
                                if (active) palette.chipAccent.copy(alpha = 0.5f) else palette.divider,
                                ChipShape,
                            )
                            .clickable { vm.setSearchType(mode) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = label,
                            color = if (active) palette.chipAccent else palette.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // результаты автодополнения
            val suggestions by vm.suggestions.collectAsState()
            // The suggestion panel takes up space only when the list is non-empty. Tapping an
            // entry hands that exact string to `selectSuggestion`.
            if (suggestions.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.elevatedSurface.copy(alpha = 0.95f))
                        .border(1.dp, palette.divider, RoundedCornerShape(12.dp)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    suggestions.forEach { suggestion ->
                        Text(
                            text = suggestion,
                            color = palette.textPrimary,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { vm.selectSuggestion(suggestion) }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // переключатель категории
            val timeline = listOf("Все" to "", "Фильмы" to "26", "Сериалы" to "29")
            // Each chip passes its (code, label) pair to `setCategory`. "Все" sends an empty code.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // "Фильмы" and "Сериалы" are matched by category label, but "Все" is matched by an
                // empty category code. A category chosen in the dialog under a different label
                // therefore highlights neither of those two chips.
                timeline.forEach { (label, code) ->
                    val isSelected = when (label) {
                        "Сериалы" -> vm.currentCategory.second == "Сериалы"
                        "Фильмы" -> vm.currentCategory.second == "Фильмы"
                        "Все" -> vm.currentCategory.first.isEmpty()
                        else -> false
                    }
                    Box(
                        modifier = Modifier
                            .clip(ChipShape)
                            .background(
                                if (isSelected) palette.chipAccent.copy(alpha = 0.16f)
                                else palette.elevatedSurface.copy(alpha = 0.6f),
                                ChipShape,
                            )
                            .then(if (isSelected) Modifier.border(1.dp, palette.chipAccent.copy(alpha = 0.5f), ChipShape) else Modifier)
                            .clickable { vm.setCategory(Pair(code, label)) }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = label,
                            color = if (isSelected) palette.chipAccent else palette.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }

            // строка чипов активных фильтров
            if (hasActiveFilters) {
                Spacer(Modifier.height(8.dp))
                // The whole row is gated by the codes in `hasActiveFilters`, but each chip is
                // gated by its label. So the row can appear with only the reset button in it.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each chip's close action resets just its own pair to ("", ""). The other
                    // filters are left as they are.
                    if (vm.currentCategory.second.isNotEmpty()) {
                        val catLabel = vm.currentCategory.second
                        ChipCrop(catLabel) { vm.setCategory("" to "") }
                    }
                    if (vm.currentGenre.second.isNotEmpty()) {
                        val genreLabel = vm.currentGenre.second
                        ChipCrop(genreLabel) { vm.setGenre("" to "") }
                    }
                    // Rating chips are hidden when the label is empty or "-". Year chips below are
                    // hidden when the label is empty or "—".
                    if (vm.currentKpFrom.second.isNotEmpty() && vm.currentKpFrom.second != "-") {
                        val kpFromLabel = "КП от ${vm.currentKpFrom.second}"
                        ChipCrop(kpFromLabel) { vm.setKpFrom("" to "") }
                    }
                    if (vm.currentKpTo.second.isNotEmpty() && vm.currentKpTo.second != "-") {
                        val kpToLabel = "КП до ${vm.currentKpTo.second}"
                        ChipCrop(kpToLabel) { vm.setKpTo("" to "") }
                    }
                    if (vm.currentYearFrom.second.isNotEmpty() && vm.currentYearFrom.second != "—") {
                        val label = "Год от ${vm.currentYearFrom.second}"
                        ChipCrop(label) { vm.setYearFrom("" to "") }
                    }
                    if (vm.currentYearTo.second.isNotEmpty() && vm.currentYearTo.second != "—") {
                        val label = "Год до ${vm.currentYearTo.second}"
                        ChipCrop(label) { vm.setYearTo("" to "") }
                    }
                    // "Сбросить" clears all six filters in one call by passing six empty strings
                    // to `applyFilters`.
                    TextButton(onClick = { vm.applyFilters("", "", "", "", "", "") }) {
                        Text("Сбросить", color = palette.chipAccent, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Линия загрузки (показывается когда идёт перезагрузка с сохранёнными данными)
        if (listMovies.loadState.refresh is LoadState.Loading && vm.hasShownContent) {
            // The thin bar shows only on a reload after content has been shown once. On the first
            // load, the skeleton branch below is used instead.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = palette.chipAccent,
                trackColor = palette.chipAccent.copy(alpha = 0.15f),
            )
        }

        // `phoneColumns` is the base column count. Wider screens add to it below.
        val phoneColumns = rememberPhoneGridColumns()
        val scope = rememberCoroutineScope()
        // Created with plain `remember`, this state does not survive recreation through saved
        // state. The position lives in the view model's `homeScroll*` fields, and the restore
        // effect brings it back.
        val mainListState = remember { LazyListState() }

        // первая загрузка без данных → скелетон, ошибка → экран с "Повторить"
        when (val refresh = listMovies.loadState.refresh) {
            is LoadState.Loading -> if (!vm.hasShownContent) {
                Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    // The skeleton gets the base column count so its layout matches the phone
                    // grid.
                    SkeletonLoading(phoneColumns)
                }
                // This return leaves the whole composable. The effects and list below are not
                // composed while the skeleton is shown, so any running effects there are cancelled
                // until content comes back.
                return
            }
            is LoadState.Error -> {
                Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    // The retry action calls `loadListMovies()` just like the refresh button. The
                    // error screen also ends composition through the return that follows.
                    ErrorStateWithRetry(refresh.error.localizedMessage, { vm.loadListMovies() })
                }
                return
            }
            else -> {}
        }

        // For example, with `phoneColumns` = 2, a 700 dp width gives 3 columns and a 1000 dp width
        // gives 4.
        val columns = when {
            config.screenWidthDp >= 900 -> phoneColumns + 2
            config.screenWidthDp >= 600 -> phoneColumns + 1
            else -> phoneColumns
        }
        val sidePadding = 16.dp
        // The hero needs blank search, no active filters and at least one hero item. The same rule
        // is repeated in `headerItemCount` and in the LazyColumn.
        val showHero = searchText.isBlank() && !hasActiveFilters && heroItems.itemCount > 0

        // The empty state needs a finished refresh (NotLoading) with zero items.
        // `isSearchOrFiltered` chooses its variant, and its callbacks clear filters, request the
        // current search text, or go to login.
        if (listMovies.loadState.refresh is LoadState.NotLoading && listMovies.itemCount == 0) {
            val isSearchOrFiltered = searchText.isNotBlank() || hasActiveFilters
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                EmptyState(
                    { vm.applyFilters("", "", "", "", "", "") },
                    isSearchOrFiltered,
                    isUserLoggedIn,
                    { onNavigateToContentRequest(searchText) },
                    onNavigateToLogin,
                )
            }
            return
        }

        // The row stays visible while continue-watching is loading, even with zero items, as long
        // as `youWatchIds` is non-empty. This keeps the header count stable during that load.
        val showContinueWatching = youWatchIds.isNotEmpty() && (isContinueWatchingLoading || continueWatching.itemCount > 0)
        // число элементов списка перед сеткой фильмов (секции + заголовок ленты)
        val headerItemCount = (if (showHero) 1 else 0) +
            (if (showContinueWatching) 1 else 0) +
            (if (!hasActiveFilters && searchText.isBlank() && newReleases.itemCount > 0) 1 else 0) +
            (if (!hasActiveFilters && searchText.isBlank() && popular.itemCount > 0) 1 else 0) + 1
        // The grid starts at the first paged item. Every grid index below is offset by this value.
        val startIndex = 0

        // Keyed on `itemCount`, this marks content as shown the first time any item exists. From
        // then on, reloads show the progress bar instead of the skeleton.
        LaunchedEffect(listMovies.itemCount) {
            if (listMovies.itemCount > 0) {
                vm.markHasShownContent()
            }
        }

        // восстановление позиции прокрутки после возврата на экран
        LaunchedEffect(
            listMovies.itemCount,
            heroItems.itemCount,
            continueWatching.itemCount,
            continueWatching.loadState.refresh,
            newReleases.itemCount,
            popular.itemCount,
            searchText,
            hasActiveFilters,
        ) {
            // Every key change restarts this block, and it stays idle until the grid has items.
            if (listMovies.itemCount <= 0) return@LaunchedEffect
            if (vm.homeScrollRestored) return@LaunchedEffect
            // A saved position exists if either the index or the offset is above zero. With
            // nothing saved, the restore is marked done at once so scroll saving can start.
            val hasSavedPosition = vm.homeScrollIndex > 0 || vm.homeScrollOffset > 0
            if (!hasSavedPosition) {
                vm.markHomeScrollRestored()
                return@LaunchedEffect
            }
            // Restoring waits while continue-watching is still loading, because its row changes
            // `headerItemCount` and would shift the target.
            if (youWatchIds.isNotEmpty() && continueWatching.loadState.refresh is LoadState.Loading) return@LaunchedEffect
            // The row count is a ceiling division. For example, 25 items in 3 columns give (25 +
            // 2) / 3 = 9 rows.
            val gridItemCount = (listMovies.itemCount - startIndex).coerceAtLeast(0)
            val rowCount = (gridItemCount + columns - 1) / columns
            val totalItems = headerItemCount + rowCount
            // The saved index included the header count at save time. Subtracting that count and
            // adding the current one keeps the same grid row. For example, saved index 7 with
            // saved header count 4 gives row 3, and with 5 headers now the target is 8.
            val savedGridIndex = (vm.homeScrollIndex - vm.homeScrollHeaderCount).coerceAtLeast(0)
            val targetIndex = headerItemCount + savedGridIndex
            // After scrolling to the last row, this run ends. A later `listMovies.itemCount`
            // change restarts the effect and checks the target again.
            if (totalItems <= targetIndex) {
                // строк ещё не хватает — прокручиваем до последней и ждём догрузки
                mainListState.scrollToItem((totalItems - 1).coerceAtLeast(0), 0)
                return@LaunchedEffect
            }
            // If any key changes during this delay, the effect is cancelled and restarted, so the
            // final scroll uses the newest counts.
            delay(80L)
            mainListState.scrollToItem(targetIndex, vm.homeScrollOffset)
            // Setting the flag only after the scroll means the scrollToItem calls above are not
            // saved as the user's position by the next effect.
            vm.markHomeScrollRestored()
        }

        // Positions are saved, together with the current header count, only after the restore has
        // finished. This prevents an early or partial position from overwriting the saved one.
        LaunchedEffect(mainListState.firstVisibleItemIndex, mainListState.firstVisibleItemScrollOffset) {
            if (vm.homeScrollRestored) {
                vm.updateHomeScroll(
                    mainListState.firstVisibleItemIndex,
                    mainListState.firstVisibleItemScrollOffset,
                    headerItemCount,
                )
            }
        }

        // On tablets the padding is applied to the whole LazyColumn, on top of the per-row side
        // padding in the grid.
        var contentModifier: Modifier = Modifier
        if (isTablet) {
            contentModifier = contentModifier.padding(horizontal = 16.dp)
        }

        val historyVersion = vm.searchHistoryVersion
        // The history is read again only when the search text, the filter state or
        // `searchHistoryVersion` changes. It is empty whenever a search or filter is active.
        val searchHistory = remember(searchText, hasActiveFilters, historyVersion) {
            if (searchText.isBlank() && !hasActiveFilters) vm.getSearchHistory() else emptyList()
        }

        LaunchedEffect(listMovies.loadState.refresh) {
            // `isRefreshing` is cleared only when the refresh state changes to something other
            // than Loading.
            if (isRefreshing && listMovies.loadState.refresh !is LoadState.Loading) {
                isRefreshing = false
            }
        }

        // список фильмов
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                isRefreshing = true
                vm.loadListMovies(true)
            },
            modifier = Modifier.fillMaxSize(),
            state = pullToRefreshState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullToRefreshState,
                    isRefreshing = isRefreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            },
        ) {
            // шапка считается видимой, пока список в самом верху
            LaunchedEffect(mainListState) {
                // An index change that arrives within 300 ms of the last accepted one is dropped,
                // unless it returns the list to the top. The header flag keeps its previous value
                // until a later change gets through.
                snapshotFlow { mainListState.firstVisibleItemIndex }.collect { index ->
                    val now = System.currentTimeMillis()
                    // For example, index 3 at 0 ms is accepted and hides the header, index 4 at
                    // 100 ms is dropped, and index 0 at 150 ms is accepted and shows the header
                    // again.
                    if (index == 0 || now - lastUpdateTime >= 300L) {
                        lastUpdateTime = now
                        isHeaderVisible = index == 0
                    }
                }
            }
            // Keyed items keep their identity as optional sections appear or disappear. Their
            // order must match `headerItemCount` for the restore target to be right.
            LazyColumn(
                state = mainListState,
                modifier = contentModifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 8.dp, bottom = sidePadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The conditions for these four sections repeat the terms of `headerItemCount` and
                // `showContinueWatching`. A change to one must be made to the other, or restored
                // positions will be off by a row.
                if (showHero) {
                    item(key = "hero") {
                        HeroCarousel(heroItems, isTablet || isLandscape, onMovieClick)
                    }
                }
                if (showContinueWatching) {
                    item(key = "continue_watching") {
                        ContinueWatchingRow(continueWatching, isContinueWatchingLoading, seriesUpdates, isUserLoggedIn, onMovieClick)
                    }
                }
                if (!hasActiveFilters && searchText.isBlank() && newReleases.itemCount > 0) {
                    item(key = "new_releases") {
                        MovieSectionRow("Только что вышедшее", newReleases, onMovieClick)
                    }
                }
                if (!hasActiveFilters && searchText.isBlank() && popular.itemCount > 0) {
                    item(key = "popular") {
                        MovieSectionRow("Лучшие из лучших", popular, onMovieClick)
                    }
                }
                // заголовок ленты: история поиска
                item(key = "grid_header") {
                    // `searchHistory` has already been emptied while searching or filtering.
                    // Tapping an entry runs `searchContent` with that query, just like typing it.
                    SearchHistoryRow(searchHistory) { query -> vm.searchContent(query) }
                }
                // сетка фильмов построчно, по columns в строке
                val gridItemCount = (listMovies.itemCount - startIndex).coerceAtLeast(0)
                // The items are rows, not movies, so each LazyColumn index after the headers is
                // one grid row.
                val rowCount = (gridItemCount + columns - 1) / columns
                // Row keys depend only on the row number, so a key follows a grid position rather
                // than a particular movie.
                items(count = rowCount, key = { row -> "grid_row_$row" }) { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = sidePadding),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        for (column in 0 until columns) {
                            // For example, with 3 columns, row 2, column 1 gives index 7.
                            val index = startIndex + row * columns + column
                            Box(modifier = Modifier.weight(1f)) {
                                // Cells past the item count stay as empty weighted boxes, so the
                                // cells in a short last row keep the same width. Indexing
                                // LazyPagingItems also lets Paging load more items, and a null
                                // placeholder leaves the cell empty.
                                if (index < listMovies.itemCount) {
                                    listMovies[index]?.let { movie -> MovieGridItem(movie, onMovieClick) }
                                }
                            }
                        }
                    }
                }
            }
            // The button appears once the throttled index check hides the header. Scrolling to
            // item 0 passes that check at once and hides the button again.
            if (!isHeaderVisible) {
                SmallFloatingActionButton(
                    onClick = { scope.launch { mainListState.animateScrollToItem(0) } },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(sidePadding),
                    containerColor = palette.chipAccent,
                ) {
                    Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = null)
                }
            }
        }
    }
}
