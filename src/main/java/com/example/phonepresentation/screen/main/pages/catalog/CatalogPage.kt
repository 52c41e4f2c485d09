/*
 * Renders the catalog screen: a search field with search-type chips and suggestions, category
 * quick chips, a row of removable active filters and a paged movie grid with pull-to-refresh.
 * Search and filter state is read from and written to HomePageViewModel; filter controls call an
 * update method and then loadListMovies(isNewFilter = true) to restart paging. The paged flow is
 * collected into LazyPagingItems, and its refresh load state picks what appears under the header:
 * a skeleton on first load, an error with retry, an empty state, or the grid. The grid is a
 * LazyColumn of rows whose column count grows with screen width.
 */
package com.example.phonepresentation.screen.main.pages.catalog

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.example.phonepresentation.components.FiltersDialog
import com.example.phonepresentation.palette
import com.example.phonepresentation.rememberPhoneGridColumns
import com.example.phonepresentation.screen.main.pages.home.ChipCrop
import com.example.phonepresentation.screen.main.pages.home.EmptyState
import com.example.phonepresentation.screen.main.pages.home.ErrorStateWithRetry
import com.example.phonepresentation.screen.main.pages.home.HomeMovieCard
import com.example.phonepresentation.screen.main.pages.home.HomePageViewModel
import com.example.phonepresentation.screen.main.pages.home.SkeletonLoading
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * navigateToMovieDetailsScreen gets a movie id as a string, onNavigateToContentRequest gets the
 * trimmed search text from the empty state, and isGuest is only handed on to EmptyState. The view
 * model defaults to the instance Koin provides.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogPage(
    modifier: Modifier = Modifier,
    navigateToMovieDetailsScreen: (String) -> Unit,
    isGuest: Boolean,
    onNavigateToContentRequest: (String) -> Unit,
    onNavigateToLogin: () -> Unit,
    model: HomePageViewModel = koinViewModel(),
) {
    val searchText = model.searchText
    val listMovies = model.listMovies
    // The resulting LazyPagingItems supplies both the items and the loadState (refresh and append)
    // that the branches further down test.
    val lazyPagingItems = listMovies.collectAsLazyPagingItems()
    // Collected as Compose state, so the suggestion panel recomposes whenever the model emits a
    // new list.
    val suggestions by model.suggestions.collectAsState()
    // Kept local with remember, not rememberSaveable, so an open filter dialog closes on a
    // configuration change such as rotation.
    var isFilterDialogVisible by remember { mutableStateOf(false) }

    // Set to true only by the pull gesture in onRefresh; the effect keyed on the refresh load
    // state clears it.
    var isRefreshing by remember { mutableStateOf(false) }
    val pullToRefreshState = rememberPullToRefreshState()

    val configuration = LocalConfiguration.current
    val windowSize = configuration.screenWidthDp

    // Treated as a tablet from 600 dp of screen width upward; this moves the horizontal padding
    // from the LazyColumn to each grid row.
    val isTablet = windowSize >= 600
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Адаптивная сетка
    val phoneGridColumns = rememberPhoneGridColumns()
    // Extra columns are added to the phone count. If rememberPhoneGridColumns gives 2, a 700 dp
    // screen gets 3 columns and a 1000 dp screen gets 4.
    val gridColumns = when {
        windowSize >= 900 -> phoneGridColumns + 2
        windowSize >= 600 -> phoneGridColumns + 1
        else -> phoneGridColumns
    }
    val gridSpacing = 16.dp
    // Applied to every grid row on tablets, while on phones the LazyColumn itself gets the same 16
    // dp, so both layouts end up with an outer inset of that size.
    val horizontalPadding = if (isTablet) Modifier.padding(horizontal = 16.dp) else Modifier

    val coroutineScope = rememberCoroutineScope()
    // Remembered so the scroll position survives recomposition; the scroll-to-top button reads
    // firstVisibleItemIndex from it and drives animateScrollToItem.
    val catalogListState = remember { LazyListState() }

    // Keyed on Unit, so this runs once when the page enters composition, with the default
    // arguments of loadListMovies.
    LaunchedEffect(Unit) {
        model.loadListMovies()
    }

    // Reruns each time the refresh load state changes. Once a pull-started refresh ends up
    // NotLoading or Error, the indicator is turned off.
    LaunchedEffect(lazyPagingItems.loadState.refresh) {
        if (isRefreshing && lazyPagingItems.loadState.refresh !is LoadState.Loading) {
            isRefreshing = false
        }
    }

    if (isFilterDialogVisible) {
        // Every callback turns the picked label into a query value, stores both through the model,
        // and restarts paging. The dialog is given only the labels (second), so it can show the
        // current choices.
        FiltersDialog(
            onDismiss = { isFilterDialogVisible = false },
            onCategoryChange = { category ->
                val categoryId = when (category) {
                    "Фильмы" -> "26"
                    "Сериалы" -> "29"
                    "Мультфильмы" -> "27"
                    "Мультсериалы" -> "28"
                    "Аниме" -> "30"
                    "Аниме-сериалы" -> "31"
                    "TV-шоу" -> "32"
                    else -> ""
                }
                model.updateCurrentCategory(categoryId, category)
                model.loadListMovies(isNewFilter = true)
            },
            onGenreChange = { genre ->
                val genreId = when (genre) {
                    "Драма" -> "драма"
                    "Мелодрама" -> "мелодрама"
                    "Триллеры" -> "триллер"
                    "Боевики" -> "боевик"
                    "Фантастические" -> "фантастика"
                    "Фэнтези" -> "фэнтези"
                    "Детективы" -> "детектив"
                    "Криминальные" -> "криминал"
                    "Семейные" -> "семейный"
                    "Военные" -> "военный"
                    "Вестерн" -> "вестерн"
                    "Спортивные" -> "спортивный"
                    "Приключения" -> "приключения"
                    "Документальные" -> "документальный"
                    "Исторические" -> "история"
                    "Комедии" -> "комедия"
                    else -> ""
                }
                model.updateCurrentGenre(genreId, genre)
                model.loadListMovies(isNewFilter = true)
            },
            onRatingFromChanged = { rating ->
                if (rating != "-") {
                    // A rating bound is stored as the pair (query value, label). The hyphen "-"
                    // means no bound: the query value becomes empty and the label stays "-", which
                    // is the value the chip row checks.
                    model.updateCurrentKpFrom(rating, rating)
                } else {
                    model.updateCurrentKpFrom("", "-")
                }
                model.loadListMovies(isNewFilter = true)
            },
            onRatingToChanged = { rating ->
                if (rating != "-") {
                    // The same hyphen sentinel is used for the upper rating bound and must match
                    // the "-" test on the "КП до" chip.
                    model.updateCurrentKpTo(rating, rating)
                } else {
                    model.updateCurrentKpTo("", "-")
                }
                model.loadListMovies(isNewFilter = true)
            },
            onYearFromChanged = { year ->
                if (year != "—") {
                    // Year bounds use an em dash "—" as the no-bound sentinel, not the hyphen used
                    // for ratings, and the year chips compare against this exact character.
                    model.updateCurrentYearFrom(year, year)
                } else {
                    model.updateCurrentYearFrom("", "—")
                }
                model.loadListMovies(isNewFilter = true)
            },
            onYearToChanged = { year ->
                if (year != "—") {
                    // The upper year bound uses the same em-dash sentinel, with an empty query
                    // value.
                    model.updateCurrentYearTo(year, year)
                } else {
                    model.updateCurrentYearTo("", "—")
                }
                model.loadListMovies(isNewFilter = true)
            },
            currentCategory = model.currentCategory.second,
            currentGenre = model.currentGenre.second,
            currentRatingFrom = model.currentKpFrom.second,
            currentRatingTo = model.currentKpTo.second,
            currentYearFrom = model.currentYearFrom.second,
            currentYearTo = model.currentYearTo.second
        )
    }

    // Vertical stack of the header (search, chips, filters) followed by one body picked from the
    // paging load state.
    Column(modifier = modifier.fillMaxSize()) {
        // Поиск + фильтры
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = if (isLandscape) 4.dp else 0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field is drawn as a rounded box whose border and icon switch to the accent
                // colour while the search text is not blank.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.elevatedSurface.copy(alpha = 0.90f))
                        .border(
                            1.dp,
                            if (searchText.isNotBlank()) {
                                palette.chipAccent.copy(alpha = 0.4f)
                            } else {
                                palette.divider
                            },
                            RoundedCornerShape(14.dp)
                        )
                        .padding(horizontal = 14.dp, vertical = 13.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Search,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (searchText.isNotBlank()) palette.chipAccent else palette.textSecondary
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            // The hint is stacked under the BasicTextField in the same Box and
                            // shown only while the text is blank. Its wording follows
                            // model.searchType; "title" and any unknown type fall to the general
                            // hint.
                            if (searchText.isBlank()) {
                                Text(
                                    text = when (model.searchType) {
                                        "actors" -> "Введите имя актёра"
                                        "directors" -> "Введите имя режиссёра"
                                        "year" -> "Введите год"
                                        "country" -> "Введите страну"
                                        else -> "Название, актёр, режиссёр, страна, год"
                                    },
                                    color = palette.textSecondary,
                                    fontSize = 14.sp
                                )
                            }
                            // Each edit goes straight to the model through updateSearchText. In
                            // this file the list is reloaded for a search only by the search
                            // IconButton below.
                            BasicTextField(
                                value = searchText,
                                onValueChange = { value ->
                                    model.updateSearchText(value)
                                },
                                textStyle = TextStyle(
                                    color = palette.textPrimary,
                                    fontSize = 14.sp
                                ),
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                                cursorBrush = SolidColor(palette.chipAccent),
                                keyboardOptions = if (model.searchType == "year") {
                                    KeyboardOptions(keyboardType = KeyboardType.Number)
                                } else {
                                    KeyboardOptions.Default
                                }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.width(6.dp))
                // Reloads with isNewFilter = true, so the current search text and filters go into
                // a fresh paging run.
                IconButton(onClick = {
                    model.loadListMovies(isNewFilter = true)
                }) {
                    Icon(
                        Icons.Default.Search,
                        contentDescription = "Поиск",
                        tint = palette.chipAccent
                    )
                }
                IconButton(onClick = { isFilterDialogVisible = true }) {
                    Icon(
                        Icons.Default.FilterList,
                        contentDescription = "Фильтры",
                        tint = palette.chipAccent
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            // Keys are the search-type values that model.searchType is compared with here and in
            // the hint and keyboard choices; labels are only displayed.
            val searchTypes = listOf(
                "title" to "Название",
                "actors" to "Актёр",
                "directors" to "Режиссёр",
                "country" to "Страна",
                "year" to "Год"
            )
            // Each scrollable chip row gets its own rememberScrollState, so scrolling one row does
            // not move the others.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected when its key equals model.searchType. A tap only changes the
                // type and does not start a reload.
                searchTypes.forEach { (key, label) ->
                    val isSelected = model.searchType == key
                    Box(
                        modifier = Modifier
                            .clip(ChipShape)
                            .background(
                                color = if (isSelected) palette.chipAccent.copy(alpha = 0.16f) else palette.elevatedSurface.copy(alpha = 0.6f)
                            )
                            .border(
                                1.dp,
                                if (isSelected) palette.chipAccent.copy(alpha = 0.5f) else palette.divider,
                                ChipShape
                            )
                            .clickable { model.updateSearchType(key) }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        Text(
                            text = label,
                            color = if (isSelected) palette.chipAccent else palette.textSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
            }

            // The panel takes layout space only when the model has suggestions; a tap hands the
            // chosen text to selectSuggestion.
            if (suggestions.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(palette.elevatedSurface.copy(alpha = 0.95f))
                        .border(1.dp, palette.divider, RoundedCornerShape(12.dp))
                ) {
                    suggestions.forEach { suggestion ->
                        Text(
                            text = suggestion,
                            color = palette.textPrimary,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { model.selectSuggestion(suggestion) }
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A shortcut subset of the dialog categories. Their ids must match the dialog
                // mapping so the same category looks the same whether picked here or in the
                // dialog.
                val chips = listOf(
                    "" to "Все",
                    "26" to "Фильмы",
                    "29" to "Сериалы",
                    "27" to "Мультфильмы",
                    "30" to "Аниме"
                )
                // "Все" is selected when the category query value is empty; every other chip is
                // selected by label. After picking "Мультсериалы" in the dialog, no chip here is
                // highlighted, because the query value is not empty and the label matches none of
                // the chips.
                chips.forEach { chip ->
                    val isSelected = if (chip.second == "Все") {
                        model.currentCategory.first.isEmpty()
                    } else {
                        model.currentCategory.second == chip.second
                    }
                    // A border is added only when selected, through then, so unselected chips are
                    // just a filled shape.
                    Box(
                        modifier = Modifier
                            .clip(ChipShape)
                            .background(
                                if (isSelected) palette.chipAccent.copy(alpha = 0.16f) else palette.elevatedSurface.copy(alpha = 0.6f),
                                ChipShape
                            )
                            .then(
                                if (isSelected) Modifier.border(
                                    1.dp,
                                    palette.chipAccent.copy(alpha = 0.5f),
                                    ChipShape
                                ) else Modifier
                            )
                            .clickable {
                                // The chip stores its id and label together, so "Все" resets the
                                // category to an empty query value with the label "Все".
                                model.updateCurrentCategory(chip.first, chip.second)
                                model.loadListMovies(isNewFilter = true)
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp)
                    ) {
                        Text(
                            text = chip.second,
                            color = if (isSelected) palette.chipAccent else palette.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }

            // Active filters are judged by query values (first), not labels. The category chip
            // below is judged the same way; the others are shown or hidden by their own labels.
            val hasActiveFilters = model.currentCategory.first.isNotEmpty() ||
                    model.currentGenre.first.isNotEmpty() ||
                    model.currentKpFrom.first.isNotEmpty() ||
                    model.currentKpTo.first.isNotEmpty() ||
                    model.currentYearFrom.first.isNotEmpty() ||
                    model.currentYearTo.first.isNotEmpty()

            // Each chip below removes one filter by writing back the same empty or sentinel values
            // its visibility check expects, and then reloads.
            if (hasActiveFilters) {
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Label "" with query value "" is the cleared category state, the one
                    // hasActiveFilters and the "Все" chip treat as no category.
                    if (model.currentCategory.first.isNotEmpty()) {
                        ChipCrop(model.currentCategory.second) {
                            model.updateCurrentCategory("", "")
                            model.loadListMovies(isNewFilter = true)
                        }
                    }
                    if (model.currentGenre.second.isNotEmpty()) {
                        ChipCrop(model.currentGenre.second) {
                            model.updateCurrentGenre("", "")
                            model.loadListMovies(isNewFilter = true)
                        }
                    }
                    // Hidden only while the label is exactly "-", which is what the dialog and the
                    // close action both write.
                    if (model.currentKpFrom.second != "-") {
                        ChipCrop("КП от ${model.currentKpFrom.second}") {
                            model.updateCurrentKpFrom("", "-")
                            model.loadListMovies(isNewFilter = true)
                        }
                    }
                    if (model.currentKpTo.second != "-") {
                        ChipCrop("КП до ${model.currentKpTo.second}") {
                            model.updateCurrentKpTo("", "-")
                            model.loadListMovies(isNewFilter = true)
                        }
                    }
                    // The year chips also need a non-empty label, so both "—" and an empty label
                    // count as no bound.
                    if (model.currentYearFrom.second != "—" && model.currentYearFrom.second.isNotEmpty()) {
                        ChipCrop("Год от ${model.currentYearFrom.second}") {
                            model.updateCurrentYearFrom("", "—")
                            model.loadListMovies(isNewFilter = true)
                        }
                    }
                    if (model.currentYearTo.second != "—" && model.currentYearTo.second.isNotEmpty()) {
                        ChipCrop("Год до ${model.currentYearTo.second}") {
                            model.updateCurrentYearTo("", "—")
                            model.loadListMovies(isNewFilter = true)
                        }
                    }
                    // Calls only clearFilters; unlike the chip close actions, no loadListMovies
                    // call follows in this file.
                    TextButton(onClick = { model.clearFilters() }) {
                        Text(
                            "Сбросить",
                            color = palette.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }

        // After content has been shown once, a refresh keeps the old grid on screen with a thin
        // progress bar on top, instead of the skeleton.
        if (lazyPagingItems.loadState.refresh is LoadState.Loading && model.hasShownContent) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = palette.chipAccent,
                trackColor = palette.chipAccent.copy(alpha = 0.15f)
            )
        }

        // A return inside these branches ends this call of CatalogPage, so the pull-to-refresh box
        // and grid are left out of this composition pass. Loading after content has been shown
        // falls through to the grid.
        when (val refreshState = lazyPagingItems.loadState.refresh) {
            is LoadState.Loading -> {
                if (!model.hasShownContent) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp)
                    ) {
                        // The skeleton uses the plain phone column count, not the width-adjusted
                        // gridColumns.
                        SkeletonLoading(columns = phoneGridColumns)
                    }
                    return
                }
            }

            is LoadState.Error -> {
                // A refresh error replaces the grid entirely, including after a pull-to-refresh.
                // Retry restarts paging with the current filters.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                ) {
                    ErrorStateWithRetry(
                        message = refreshState.error.localizedMessage,
                        onRetry = { model.loadListMovies(isNewFilter = true) }
                    )
                }
                return
            }

            else -> {}
        }

        // Reached only when refresh is not loading or failing. Zero items with NotLoading means
        // the query returned nothing, not that it is still pending.
        if (lazyPagingItems.loadState.refresh is LoadState.NotLoading && lazyPagingItems.itemCount == 0) {
            // The same query-value test as hasActiveFilters; with the search text it tells
            // EmptyState whether the emptiness comes from the user's own filters.
            val hasFilters = model.currentCategory.first.isNotEmpty() ||
                    model.currentGenre.first.isNotEmpty() ||
                    model.currentKpFrom.first.isNotEmpty() ||
                    model.currentKpTo.first.isNotEmpty() ||
                    model.currentYearFrom.first.isNotEmpty() ||
                    model.currentYearTo.first.isNotEmpty()

            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                EmptyState(
                    isFiltered = hasFilters || searchText.isNotBlank(),
                    isGuest = isGuest,
                    onClearFilters = { model.clearFilters() },
                    onNavigateToContentRequest = {
                        onNavigateToContentRequest(searchText.trim())
                    },
                    onNavigateToLogin = onNavigateToLogin
                )
            }
            return
        }

        // The indicator is given the same state and flag as the box, so it follows the gesture and
        // then stays visible until the refresh effect resets isRefreshing. A pull also refreshes
        // the search history.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                isRefreshing = true
                model.loadListMovies(isNewFilter = true)
                model.refreshSearchHistory()
            },
            modifier = Modifier.fillMaxSize(),
            state = pullToRefreshState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullToRefreshState,
                    isRefreshing = isRefreshing,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = palette.elevatedSurface,
                    color = palette.chipAccent
                )
            }
        ) {
            // Lays out a grid by hand: each lazy item is one Row of gridColumns cells, so the list
            // state counts rows, not movies.
            LazyColumn(
                state = catalogListState,
                modifier = Modifier.fillMaxSize()
                    .then(
                        if (isTablet) Modifier else Modifier.padding(horizontal = 16.dp)
                    )
            ) {
                // Rounds up the row count. With 25 items and 3 columns: (25 + 3 − 1) / 3 = 9 rows,
                // the last holding one card and two empty cells.
                val totalRows = (lazyPagingItems.itemCount + gridColumns - 1) / gridColumns

                // Row keys come from the row position, not from movies, so appended pages keep
                // existing rows' keys while a changed column count reshuffles which movies each
                // key holds.
                items(count = totalRows, key = { "cat_$it" }) { rowIndex ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(horizontalPadding)
                            .padding(horizontal = gridSpacing.coerceAtMost(8.dp)),
                        horizontalArrangement = Arrangement.spacedBy(gridSpacing, Alignment.Start),
                        verticalAlignment = Alignment.Top
                    ) {
                        for (colIndex in 0 until gridColumns) {
                            // Row-major index: with 3 columns, row 2, column 1 gives 2 * 3 + 1 =
                            // 7. Reading lazyPagingItems at an index is also how Paging learns
                            // which items are in view and fetches more near the end.
                            val itemIndex = rowIndex * gridColumns + colIndex
                            if (itemIndex < lazyPagingItems.itemCount) {
                                val movie = lazyPagingItems[itemIndex]
                                // A null item emits no cell at all, so the other cards in that row
                                // share the width it would have taken.
                                if (movie != null) {
                                    // key ties each card's composition state to the movie id, so
                                    // the state follows the movie and not the column slot.
                                    key(movie.id) {
                                        Box(modifier = Modifier.weight(1f)) {
                                            HomeMovieCard(
                                                movie = movie,
                                                modifier = Modifier.fillMaxWidth(),
                                                onMovieClick = {
                                                    navigateToMovieDetailsScreen(movie.id.toString())
                                                }
                                            )
                                        }
                                    }
                                }
                            } else {
                                // Empty weighted cells fill the short last row, keeping its cards
                                // as wide as those in full rows.
                                Box(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                    // Space goes between rows only, not after the last one.
                    if (rowIndex < totalRows - 1) {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }

                // A footer item is present only while the next page appends, so it disappears once
                // that load ends.
                if (lazyPagingItems.loadState.append is LoadState.Loading) {
                    item(key = "loading_footer") {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            LinearProgressIndicator(
                                modifier = Modifier.width(120.dp),
                                color = palette.chipAccent,
                                trackColor = palette.chipAccent.copy(alpha = 0.15f)
                            )
                            Text(
                                text = "Загрузка...",
                                color = palette.textSecondary,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }

            // Indices here are rows, so the button shows once the fourth row or a later one is
            // first visible. Reading firstVisibleItemIndex during composition makes this recompose
            // as the list scrolls.
            if (catalogListState.firstVisibleItemIndex > 2) {
                FloatingActionButton(
                    onClick = {
                        coroutineScope.launch {
                            // animateScrollToItem suspends, so it runs in the remembered coroutine
                            // scope, which is tied to this page's composition.
                            catalogListState.animateScrollToItem(0)
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                    containerColor = palette.chipAccent,
                    contentColor = Color.White
                ) {
                    Icon(
                        Icons.Default.ArrowUpward,
                        contentDescription = "Наверх"
                    )
                }
            }
        }
    }
}

/**
 * Shared by the search-type and category chips so that clip, background and border all use the
 * same rounded outline.
 */
private val ChipShape = RoundedCornerShape(12.dp)
