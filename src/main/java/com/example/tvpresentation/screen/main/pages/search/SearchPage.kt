/*
 * Builds the TV search screen as one vertical grid. Full-width rows come first: search-type chips
 * with the text field and voice input, quick category chips, a filter panel, recent queries, a
 * result count, and loading and empty states. One paged card per movie follows. The page reads the
 * search text, search type, filter pairs and paged movie flow from SearchPageViewModel, and every
 * user action calls back into that model. Each filter is a pair: first is the value the query
 * uses, second is the label shown, and each filter change is followed by loadListMovies.
 */
package com.example.tvpresentation.screen.main.pages.search

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import com.example.tvpresentation.components.FiltersTab
import com.example.tvpresentation.components.MovieCardRich
import com.example.tvpresentation.palette
import com.example.tvpresentation.rememberGridColumns
import com.example.tvpresentation.util.posterUrl
import org.koin.androidx.compose.koinViewModel

/**
 * Shared 10 dp corner shape for the text field, quick category chips, filter panel and reset
 * button; the search-type chips use their own 20 dp shape instead.
 */
private val chipShape = RoundedCornerShape(10.dp)

/**
 * The model comes from Koin by default, so callers pass only a modifier and the navigation
 * callback; a card click hands the movie id, converted to a string, to
 * navigateToMovieDetailsScreen.
 */
@Composable
fun SearchPage(
    modifier: Modifier,
    navigateToMovieDetailsScreen: (idPost: String) -> Unit,
    model: SearchPageViewModel = koinViewModel(),
) {
    // Read straight from the model on each recomposition rather than collected from a flow like
    // searchType below.
    val searchText = model.searchText
    // Collected as Compose state so the type chips recompose as soon as setSearchType changes the
    // selection.
    val searchType by model.searchType.collectAsState()

    // Reading listMovies[index] inside the grid is what lets the paging library load further pages
    // as the user scrolls toward the end.
    val listMovies = model.listMovies.collectAsLazyPagingItems()
    // Refresh covers the first page load and append covers later pages; these flags choose between
    // the full-width loader, the empty message, the count row and the trailing loader.
    val isLoading = listMovies.loadState.refresh is LoadState.Loading
    // Empty only once a refresh has finished and produced zero items; a refresh that ends in
    // LoadState.Error matches none of these flags, so neither the loader nor the empty message
    // appears.
    val isEmpty = listMovies.loadState.refresh is LoadState.NotLoading && listMovies.itemCount == 0
    val isLoadingMore = listMovies.loadState.append is LoadState.Loading
    val gridColumns = rememberGridColumns()
    // Checks the stored query values (first), not the labels, so a filter set back to "Все" or "-"
    // with an empty value counts as inactive; the flag drives the dot beside the panel title and
    // the reset button in the empty state.
    val hasActiveFilters = model.currentCategory.first.isNotEmpty() ||
        model.currentGenre.first.isNotEmpty() ||
        model.currentKpFrom.first.isNotEmpty() ||
        model.currentKpTo.first.isNotEmpty() ||
        model.currentYearFrom.first.isNotEmpty() ||
        model.currentYearTo.first.isNotEmpty()

    // Focused and unfocused containers share one colour, so on TV the focused field is told apart
    // only by the accent indicator and label colour.
    val textFieldColors = TextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedContainerColor = palette.chipBg,
        unfocusedContainerColor = palette.chipBg,
        cursorColor = Color.White,
        focusedIndicatorColor = palette.chipAccent,
        unfocusedIndicatorColor = palette.chipBorder,
        focusedLabelColor = palette.chipAccent,
        unfocusedLabelColor = palette.textSecondary,
    )

    // ── recent searches ─────────────────────────────────────────────
    val recentSearches = remember(searchText) {
        // History is offered only while the field is blank; the block reruns when searchText
        // changes, so typing a single character hides the list.
        if (searchText.isBlank()) model.searchHistory
        else emptyList()
    }

    // ── voice search launcher ───────────────────────────────────────
    val speechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognizer candidate is used; a cancelled result, missing extras or a
            // blank match leave the search text unchanged.
            val matches = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val text = matches?.firstOrNull()
            if (!text.isNullOrBlank()) model.updateSearchText(text)
        }
    }

    // Maps the label picked in FiltersTab to the category id string used by the query and stores
    // both, then reloads. For example "Аниме" stores ("30", "Аниме"). Labels not listed fall back
    // to the empty value like "Все", which clears the category while keeping the given label.
    val updateCategory = { value: String ->
        val categoryValue = when (value) {
            "Фильмы" -> "26"
            "Сериалы" -> "29"
            "Мультфильмы" -> "27"
            "Мультсериалы" -> "28"
            "Аниме" -> "30"
            "Аниме-сериалы" -> "31"
            "TV-шоу" -> "32"
            "Все" -> ""
            else -> ""
        }
        model.updateCurrentCategory(categoryValue, value)
        model.loadListMovies()
    }

    // Same pattern for genres: the plural label shown becomes the lowercase value the query uses,
    // so "Комедии" stores ("комедия", "Комедии"). A label not listed clears the genre value but is
    // still stored as the label.
    val updateGenre = { value: String ->
        val genreValue = when (value) {
            "Все" -> ""
            "Боевики" -> "боевик"
            "Детективы" -> "детектив"
            "Драма" -> "драма"
            "Комедии" -> "комедия"
            "Мелодрама" -> "мелодрама"
            "Триллеры" -> "триллер"
            "Приключения" -> "приключения"
            "Фантастические" -> "фантастика"
            "Военные" -> "военный"
            "Исторические" -> "история"
            "Спортивные" -> "спортивный"
            "Семейные" -> "семейный"
            "Фэнтези" -> "фэнтези"
            "Документальные" -> "документальный"
            "Вестерн" -> "вестерн"
            "Криминальные" -> "криминал"
            else -> ""
        }
        model.updateCurrentGenre(genreValue, value)
        model.loadListMovies()
    }

    // "-" is the picker's no-limit entry: it clears the value but keeps "-" as the label so
    // FiltersTab still shows it selected, while any other choice is stored as both value and
    // label. The three range handlers below follow the same rule. Each stores its value before
    // calling loadListMovies, so the reload is requested after the model holds the new selection.
    val updateKpFrom = { value: String ->
        if (value != "-") model.updateCurrentKpFrom(value, value) else model.updateCurrentKpFrom("", "-")
        model.loadListMovies()
    }
    val updateKpTo = { value: String ->
        if (value != "-") model.updateCurrentKpTo(value, value) else model.updateCurrentKpTo("", "-")
        model.loadListMovies()
    }
    val updateYearFrom = { value: String ->
        if (value != "-") model.updateCurrentYearFrom(value, value) else model.updateCurrentYearFrom("", "-")
        model.loadListMovies()
    }
    val updateYearTo = { value: String ->
        if (value != "-") model.updateCurrentYearTo(value, value) else model.updateCurrentYearTo("", "-")
        model.loadListMovies()
    }

    // The column count comes from rememberGridColumns. Header rows span every column through
    // TvGridItemSpan(gridColumns), while each movie card takes a single cell.
    TvLazyVerticalGrid(
        columns = TvGridCells.Fixed(gridColumns),
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── Search bar + type selector (full width) ───────────────
        item(span = { TvGridItemSpan(gridColumns) }) {
            // Type chips and the search field share one full-width grid item, so they scroll away
            // together with the rest of the header.
            Column {
                // Search type chips
                Row(
                    modifier = Modifier.padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair is the key passed to setSearchType plus its label; the selected
                    // chip is found by comparing searchType with the key, not the label.
                    listOf(
                        "title" to "Название",
                        "actor" to "Актёр",
                        "director" to "Режиссёр",
                        "country" to "Страна",
                        "year" to "Год",
                    ).forEach { (type, label) ->
                        val interactionSource = remember(type) { MutableInteractionSource() }
                        // Each chip keeps its own interaction source, keyed by its type, and hands
                        // it to both clickable and focusable so D-pad focus reaches isFocused.
                        val isFocused by interactionSource.collectIsFocusedAsState()
                        val isSelected = searchType == type
                        // A chip uses the accent style when it is selected or focused, so focus
                        // and selection look the same; only a chip that is neither gets the muted
                        // background, border and normal-weight text.
                        val isDefault = !isSelected && !isFocused
                        Box(
                            modifier = Modifier
                                .background(
                                    if (isDefault) palette.chipBg else palette.chipAccent,
                                    RoundedCornerShape(20.dp),
                                )
                                .border(
                                    1.dp,
                                    if (isDefault) palette.chipBorder else palette.chipAccent,
                                    RoundedCornerShape(20.dp),
                                )
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    onClick = { model.setSearchType(type) },
                                )
                                .focusable(interactionSource = interactionSource)
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(
                                text = label,
                                color = if (isDefault) palette.textSecondary else Color.White,
                                fontSize = 13.sp,
                                fontWeight = if (isDefault) FontWeight.Normal else FontWeight.Bold,
                            )
                        }
                    }
                }

                // Search bar
                OutlinedTextField(
                    value = searchText ?: "",
                    onValueChange = { model.updateSearchText(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Название фильма") },
                    leadingIcon = {
                        Icon(imageVector = Icons.Default.Search, contentDescription = null)
                    },
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                    // Free-form recognition with a Russian locale and prompt; the
                                    // spoken text returns through speechLauncher above. If launch
                                    // throws, for example when no app handles
                                    // ACTION_RECOGNIZE_SPEECH, the empty catch drops it and the
                                    // mic button does nothing.
                                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                                    putExtra(RecognizerIntent.EXTRA_PROMPT, "Скажите название фильма...")
                                }
                                try { speechLauncher.launch(intent) } catch (_: Exception) {}
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Default.Mic,
                                contentDescription = "Голосовой поиск",
                                tint = Color.White,
                            )
                        }
                    },
                    shape = chipShape,
                    colors = textFieldColors,
                    singleLine = true,
                )
            }
        }

        // ── Category quick chips (full width row) ─────────────────
        item(span = { TvGridItemSpan(gridColumns) }) {
            // The quick row offers only part of the categories known to updateCategory;
            // "Мультсериалы" and "Аниме-сериалы" can be chosen only through FiltersTab.
            val quickCategories = listOf(
                "Все" to "",
                "Фильмы" to "26",
                "Сериалы" to "29",
                "Мультфильмы" to "27",
                "Аниме" to "30",
                "TV-шоу" to "32",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                quickCategories.forEach { pair ->
                    val name = pair.first
                    val value = pair.second
                    // "Все" counts as selected when no category value is stored; the other chips
                    // compare the stored label with their name. After picking "Мультсериалы" in
                    // the filter panel the model holds ("28", "Мультсериалы"), so no quick chip is
                    // highlighted.
                    val isSelected = if (value.isEmpty()) {
                        model.currentCategory.first.isEmpty()
                    } else {
                        model.currentCategory.second == name
                    }
                    val interactionSource = remember(name) { MutableInteractionSource() }
                    val isFocused by interactionSource.collectIsFocusedAsState()
                    // Focus thickens the border to 1.5 dp in the accent colour, and selection adds
                    // a tinted background with bold accent text, so one chip can show both. A
                    // click writes the id and label straight to the model, without going through
                    // updateCategory, and then reloads.
                    androidx.tv.material3.Text(
                        text = name,
                        modifier = Modifier
                            .clip(chipShape)
                            .background(
                                color = if (isSelected) palette.chipAccent.copy(alpha = 0.2f) else palette.chipBg,
                                shape = chipShape,
                            )
                            .border(
                                width = if (isFocused) 1.5.dp else 1.dp,
                                color = if (isFocused) palette.chipAccent
                                        else if (isSelected) palette.chipAccent
                                        else palette.chipBorder,
                                shape = chipShape,
                            )
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = {
                                    model.updateCurrentCategory(value, name)
                                    model.loadListMovies()
                                },
                            )
                            .focusable(interactionSource = interactionSource)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        color = if (isSelected) palette.chipAccent
                                else if (isFocused) Color.White
                                else palette.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }

        // ── Filters section (full width) ──────────────────────────
        item(span = { TvGridItemSpan(gridColumns) }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.chipBg, chipShape)
                    .border(1.dp, palette.chipBorder, chipShape)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.FilterList,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = palette.chipAccent,
                    )
                    androidx.tv.material3.Text(
                        text = "Фильтры",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The dot appears only while hasActiveFilters is true.
                    if (hasActiveFilters) {
                        Spacer(Modifier.width(4.dp))
                        androidx.tv.material3.Text(
                            text = "●",
                            color = palette.chipAccent,
                            fontSize = 10.sp,
                        )
                    }
                }
                // FiltersTab receives the handlers defined above and the stored labels (second) as
                // its current selections, never the query values. onDismissRequest is an empty
                // lambda, so any dismiss it requests has no effect here.
                FiltersTab(
                    onDismissRequest = {},
                    onSelectCategory = updateCategory,
                    onSelectGenre = updateGenre,
                    onSelectKpIdFrom = updateKpFrom,
                    onSelectKpIdTo = updateKpTo,
                    onSelectYearFrom = updateYearFrom,
                    onSelectYearTo = updateYearTo,
                    selectedCategory = model.currentCategory.second,
                    selectedGenre = model.currentGenre.second,
                    selectedKpFrom = model.currentKpFrom.second,
                    selectedKpTo = model.currentKpTo.second,
                    selectedYearFrom = model.currentYearFrom.second,
                    selectedYearTo = model.currentYearTo.second,
                )
            }
        }

        // ── Recent searches (full width) ──────────────────────────
        if (recentSearches.isNotEmpty()) {
            item(span = { TvGridItemSpan(gridColumns) }) {
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Text(
                        text = "Недавние поиски",
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = palette.textSecondary,
                        fontSize = 13.sp,
                    )
                    // Choosing a past query only passes it to updateSearchText, the same call used
                    // for typed and spoken text.
                    recentSearches.forEach { query ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { model.updateSearchText(query) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = palette.textSecondary,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(text = query, color = palette.textSecondary)
                        }
                    }
                }
            }
        }

        // ── Results count ─────────────────────────────────────────
        if (!isLoading && listMovies.itemCount > 0) {
            // Hidden during a refresh even when earlier items are still held, so the count never
            // shows beside the loader.
            item(span = { TvGridItemSpan(gridColumns) }) {
                // itemCount is the number of items the paging list holds so far, so this figure
                // grows as further pages append rather than giving a server-wide total.
                val count = listMovies.itemCount
                androidx.tv.material3.Text(
                    text = "Найдено: $count",
                    modifier = Modifier.padding(vertical = 2.dp),
                    color = palette.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }

        // ── Loading indicator ─────────────────────────────────────
        if (isLoading) {
            // Shown only during a refresh; the header rows above stay visible and usable while it
            // runs.
            item(span = { TvGridItemSpan(gridColumns) }) { LoadingOverlay() }
        }

        // ── Empty state ───────────────────────────────────────────
        if (isEmpty) {
            item(span = { TvGridItemSpan(gridColumns) }) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.SearchOff,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = palette.textSecondary,
                    )
                    Spacer(Modifier.height(12.dp))
                    androidx.tv.material3.Text(
                        text = "Ничего не найдено",
                        color = palette.textSecondary,
                        fontSize = 14.sp,
                    )
                    // The reset button appears only when some filter value is set, since an empty
                    // result with no filters cannot be widened this way.
                    if (hasActiveFilters) {
                        Spacer(Modifier.height(10.dp))
                        androidx.tv.material3.Text(
                            text = "Сбросить фильтры",
                            modifier = Modifier
                                .clip(chipShape)
                                .background(palette.chipBg, chipShape)
                                .border(1.dp, palette.chipBorder, chipShape)
                                .clickable {
                                    // Writes the same ("", "Все") and ("", "-") pairs the handlers
                                    // above store for their no-filter entries, so FiltersTab and
                                    // the quick chips show the cleared state. One reload follows
                                    // all six updates, and the search text is kept as it is.
                                    model.updateCurrentCategory("", "Все")
                                    model.updateCurrentGenre("", "Все")
                                    model.updateCurrentKpFrom("", "-")
                                    model.updateCurrentKpTo("", "-")
                                    model.updateCurrentYearFrom("", "-")
                                    model.updateCurrentYearTo("", "-")
                                    model.loadListMovies()
                                }
                                .focusable()
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            color = palette.chipAccent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        // ── Movie cards ───────────────────────────────────────────
        items(
            count = listMovies.itemCount,
            key = { index -> listMovies[index]?.id ?: index },
        ) { index ->
            val movie = listMovies[index] ?: return@items
            // A null entry from the paging list renders nothing through return@items and is keyed
            // by its index until loaded. The card's category is the first id in movie.category; an
            // empty list gives null and the "..." label.
            val catId = movie.category.getOrNull(0)
            val categoryName = when (catId) {
                26 -> "Фильмы"
                29 -> "Сериалы"
                27 -> "Мультфильмы"
                28 -> "Мультсериалы"
                30 -> "Аниме"
                31 -> "Аниме-сериалы"
                32 -> "TV-шоу"
                else -> "..."
            }
            // Ids 28, 29, 31 and 32 count as series for the season label; cards with 26, 27, 30 or
            // any other id never get one.
            val isSeries = catId in listOf(29, 28, 31, 32)
            val lastSeason = movie.xFields["last_season"]?.takeIf { it.isNotBlank() }
            // Only series with a non-blank last_season get a status label. A value that is not an
            // integer is shown as is after the many form, so "2-3" gives "Сезонов: 2-3".
            val seasonsText = if (isSeries && lastSeason != null) {
                val num = lastSeason.toIntOrNull()
                // The 11..14 check comes first: 12 has 12 % 100 = 12, so it reads "Сезонов: 12"
                // even though 12 % 10 is 2.
                if (num != null) {
                    // Russian plural form of "season"
                    val word = if (num % 100 in 11..14) {
                        "Сезонов"
                    } else {
                        // Outside 11..14, the last digit decides: 1 takes the singular, 2 to 4 the
                        // few form, and everything else, including 0, the many form. So 3 gives
                        // "Сезона: 3", 21 gives "Сезон: 21" and 25 gives "Сезонов: 25".
                        when (num % 10) {
                            1 -> "Сезон"
                            in 2..4 -> "Сезона"
                            else -> "Сезонов"
                        }
                    }
                    "$word: $num"
                } else "Сезонов: $lastSeason"
            } else null
            // Blank xFields entries become null so the card can leave them out, and genres fill
            // the description slot. For rating_kp a comma is replaced by a dot before parsing, so
            // "7,5" becomes 7.5f, and text that still does not parse gives null.
            MovieCardRich(
                title = movie.title,
                posterUrl = posterUrl(movie.xFields),
                categoryLabel = categoryName,
                year = movie.xFields["year"]?.takeIf { it.isNotBlank() },
                description = movie.xFields["genres"]?.takeIf { it.isNotBlank() },
                rating = movie.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull(),
                qualityBadge = movie.xFields["quality"]?.takeIf { it.isNotBlank() },
                statusLabel = seasonsText,
                modifier = Modifier.fillMaxWidth(),
                onClick = { navigateToMovieDetailsScreen(movie.id.toString()) },
            )
        }

        // ── Loading more indicator ────────────────────────────────
        if (isLoadingMore) {
            // Trailing loader while the next page appends; it follows the cards, so it shows at
            // the end of the grid.
            item(span = { TvGridItemSpan(gridColumns) }) { LoadingOverlay() }
        }
    }

}

/** The results grid's loader (its body stands in ComposableSingletonsSearchPageKt). */
@Composable
private fun TvLazyGridItemScope.LoadingOverlay() = ComposableSingletonsSearchPageKt.lambdaLoaderLarge(this)
