/*
 * Shows the movie catalog: a search bar with search-type chips, a suggestion list, category chips
 * and a three-column grid of paged movies, with a filter sheet and a quick-look dialog on top.
 * Everything the user changes is pushed into HomePageViewModel, which owns the search text, the
 * filters and the paged movie flow; the page reads them back and reloads through
 * loadListMovies(forceRefresh = true). The grid's scroll position and the last applied category
 * are kept in saveable state, so coming back from a details screen restores both without
 * reloading. applyFilter turns a FilterState from the sheet into the model's update calls and then
 * a single reload.
 */
package com.example.phonepresentation.obsidian.screen.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import com.example.domain.model.MovieModel
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.phonepresentation.obsidian.components.FilterSheet
import com.example.phonepresentation.obsidian.components.FilterState
import com.example.phonepresentation.obsidian.components.MovieCard
import com.example.phonepresentation.obsidian.components.QuickLookDialog
import com.example.phonepresentation.obsidian.components.SkeletonBox
import com.example.phonepresentation.obsidian.palette.palette
import com.example.phonepresentation.screen.main.pages.home.HomePageViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

// ── Данные ─────────────────────────────────────────────────────────────────────

private val CATEGORIES = listOf(
    "Все", "Фильмы", "Сериалы", "Мультфильмы", "Мультсериалы", "Аниме", "Аниме-сериалы", "TV-шоу",
)

// Типы поиска: ключ для модели → подпись
private val SEARCH_TYPES = listOf(
    "title" to "По названию",
    "actors" to "По актёрам",
    "directors" to "По режиссёрам",
    "country" to "По стране",
    "year" to "По году",
)

/**
 * Maps the genre label shown in FilterSheet to the value handed to the model; a label missing
 * here, such as an empty selection, becomes "" in applyFilter while the label itself is still
 * passed along.
 */
private val GENRE_API_VALUE = mapOf(
    "Комедии" to "комедия",
    "Боевики" to "боевик",
    "Приключения" to "приключения",
    "Детективы" to "детектив",
    "Драма" to "драма",
    "Исторические" to "история",
    "Криминальные" to "криминал",
    "Мелодрамы" to "мелодрама",
    "Триллеры" to "триллер",
    "Фантастические" to "фантастика",
    "Ужасы" to "ужасы",
    "Документальные" to "документальный",
    "Военные" to "военный",
    "Семейные" to "семейный",
    "Спортивные" to "спортивный",
    "Вестерн" to "вестерн",
    "Фэнтези" to "фэнтези",
)

/**
 * Category codes used by applyFilter; they must stay equal to the codes in the category effect's
 * when, which repeats them. "Все" has no entry, so it maps to "".
 */
private val CATEGORY_API_VALUE = mapOf(
    "Фильмы" to "26", "Сериалы" to "29", "Мультфильмы" to "27",
    "Мультсериалы" to "28", "Аниме" to "30", "Аниме-сериалы" to "31",
    "TV-шоу" to "32",
)

// ── Каталог ────────────────────────────────────────────────────────────────────

@Composable
fun NewCatalogPage(
    navigateToMovieDetailsScreen: (String) -> Unit,
    onNavigateToLogin: () -> Unit,
    model: HomePageViewModel = koinViewModel(),
) {
    // Paged movies from the model; itemCount and loadState drive the grid, the skeletons, the
    // empty state and scroll restoration below.
    val items = model.listMovies.collectAsLazyPagingItems()
    // A non-empty suggestion list replaces the whole lower part of the page (categories, progress
    // bar, grid) until it is empty again.
    val suggestions by model.suggestions.collectAsState()
    // Injected here and handed to addSelectedMovieToFavorite from the quick-look dialog.
    val addMovieToFavoriteUseCase: AddMovieToFavoriteUseCase = koinInject()
    val scope = rememberCoroutineScope()

    // Saveable, so the chosen chip survives the trip to details; "Все" falls into the effect's
    // else branch and clears the category.
    var selectedCat by rememberSaveable { mutableStateOf("Все") }
    // Last category sent to the model by the effect below; kept across the return from details.
    var appliedCat by rememberSaveable { mutableStateOf<String?>(null) }
    // These three are plain remember, so an open filter sheet or quick-look dialog is gone when
    // the page is recreated.
    var showFilters by remember { mutableStateOf(false) }
    var selectedMovie by remember { mutableStateOf<MovieModel?>(null) }
    var showQuickLook by remember { mutableStateOf(false) }
    // rememberSaveable — переживает возврат из деталей (в отличие от remember)
    var savedScrollIndex  by rememberSaveable { mutableIntStateOf(0) }
    // Pixel offset inside the first visible row; savedScrollIndex counts grid rows of three
    // movies, not movies.
    var savedScrollOffset by rememberSaveable { mutableIntStateOf(0) }
    // Plain remember on purpose: when the page is recreated it is false again, so the restore
    // effect runs once more against the saved index.
    var scrollRestored by remember { mutableStateOf(false) }

    // Created with remember rather than a saveable list state, so its position is not kept across
    // recreation by itself; the two saveable ints carry it.
    val catalogListState = remember { LazyListState() }

    // Восстанавливаем позицию скролла ОДИН РАЗ — при первом рендере с данными.
    // LaunchedEffect(items.itemCount) сработает и при появлении 1-го элемента,
    // и при подгрузке следующей страницы. Guard `!scrollRestored` гарантирует
    // однократное восстановление. После восстановления Compose сам управляет
    // позицией при подгрузке новых страниц.
    LaunchedEffect(items.itemCount, items.loadState.append.endOfPaginationReached) {
        // The effect also re-runs on every appended page. Until the saved row is loaded, each run
        // scrolls as far as the loaded rows allow, which pulls the next page; once restored, later
        // runs must not move the user's position.
        if (!scrollRestored && items.itemCount > 0) {
            // Index 0 is the default top position, so no scroll is issued for it.
            if (savedScrollIndex > 0) {
                catalogListState.scrollToItem(savedScrollIndex, savedScrollOffset)
            }
            // Rows loaded are (itemCount + 2) / 3. Example: saved row 10 with 20 movies gives 7
            // rows, so the restore stays pending and the next page is awaited; at 40 movies there
            // are 14 rows, 14 > 10, and it is done. Reaching the end of pagination also ends it,
            // so a saved row past the last page cannot keep it pending forever.
            if ((items.itemCount + 2) / 3 > savedScrollIndex || items.loadState.append.endOfPaginationReached) {
                scrollRestored = true
            }
        }
    }

    // Сохраняем позицию скролла — только после восстановления,
    // чтобы не записать нулевую позицию при первом рендере.
    LaunchedEffect(catalogListState, scrollRestored) {
        // Until the restore finishes, nothing is written, so the first render's top position
        // cannot overwrite the saved one; the effect restarts when scrollRestored flips to true.
        if (!scrollRestored) return@LaunchedEffect
        // snapshotFlow emits the index/offset pair each time either value changes while scrolling,
        // and each emission is written into the saveable fields.
        snapshotFlow { catalogListState.firstVisibleItemIndex to catalogListState.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                savedScrollIndex  = index
                savedScrollOffset = offset
            }
    }

    // Загрузка при первом рендере.
    LaunchedEffect(Unit) { model.loadListMovies() }

    // Категория → обновляем модель и перезагружаем
    LaunchedEffect(selectedCat) {
        // A category already applied is not sent again, so the model's filter survives a return.
        if (selectedCat == appliedCat) return@LaunchedEffect
        // Recorded before the model calls, so a later recomposition with the same category returns
        // early above.
        appliedCat = selectedCat
        // Same codes as CATEGORY_API_VALUE; every label not listed, including "Все", sends empty
        // code and name.
        when (selectedCat) {
            "Фильмы" -> model.updateCurrentCategory("26", "Фильмы")
            "Сериалы" -> model.updateCurrentCategory("29", "Сериалы")
            "Мультфильмы" -> model.updateCurrentCategory("27", "Мультфильмы")
            "Мультсериалы" -> model.updateCurrentCategory("28", "Мультсериалы")
            "Аниме" -> model.updateCurrentCategory("30", "Аниме")
            "Аниме-сериалы" -> model.updateCurrentCategory("31", "Аниме-сериалы")
            "TV-шоу" -> model.updateCurrentCategory("32", "TV-шоу")
            else -> model.updateCurrentCategory("", "")
        }
        // On first composition this reloads only if the category has not been applied yet.
        model.loadListMovies(forceRefresh = true)
    }

    // Only the refresh state counts; loading of appended pages does not show the spinner, the
    // progress bar or the skeletons.
    val isLoading = items.loadState.refresh is LoadState.Loading
    // Any search type other than the four listed gets the title placeholder.
    val searchType = model.searchType
    val placeholder = when (searchType) {
        "actors" -> "Имя актёра..."
        "directors" -> "Имя режиссёра..."
        "year" -> "Год..."
        "country" -> "Страна..."
        else -> "Название..."
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {

        // ── Строка поиска + фильтры ──────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the search field all width left after the 44 dp filter button and
            // the 8 dp gap.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.surface),
            ) {
                Row(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Default.Search, null, Modifier.size(18.dp), palette.textSecondary)
                    // The field is driven by the model: each keystroke goes through
                    // updateSearchText and q is read back from model.searchText.
                    val q = model.searchText
                    // The decoration box draws the placeholder under the input only while the text
                    // is empty, and always draws the inner field after it.
                    BasicTextField(
                        value = q,
                        onValueChange = { model.updateSearchText(it) },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(color = palette.textPrimary, fontSize = 14.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(palette.accent),
                        decorationBox = { inner ->
                            if (model.searchText.isEmpty()) Text(placeholder, color = palette.textSecondary, fontSize = 13.sp)
                            inner()
                        },
                    )
                    // A spinner replaces the clear icon while a refresh runs for a non-blank
                    // query; a blank query shows neither.
                    when {
                        isLoading && q.isNotBlank() ->
                            CircularProgressIndicator(
                                Modifier.size(16.dp),
                                color = palette.accent,
                                strokeWidth = 2.dp
                            )

                        // Clearing goes through the model like typing, so it takes the same path
                        // as an emptied field.
                        q.isNotBlank() ->
                            Icon(
                                Icons.Default.Clear, "Очистить",
                                Modifier.size(18.dp).clickable { model.updateSearchText("") },
                                palette.textSecondary,
                            )
                    }
                }
            }

            // Only opens the sheet; nothing changes in the model until FilterSheet calls onApply.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.surface)
                    .clickable { showFilters = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Tune, "Фильтры", Modifier.size(20.dp), palette.textSecondary)
            }
        }

        // ── Типы поиска (scroll вправо) ──────────────────────────────────────
        LazyRow(
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Each chip sends the key half of its pair to the model, and the selection is read
            // back from model.searchType instead of being held locally.
            items(SEARCH_TYPES.size) { i ->
                val (type, label) = SEARCH_TYPES[i]
                val isSelected = model.searchType == type
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSelected) palette.accent.copy(0.14f) else Color.Transparent)
                        .clickable { model.updateSearchType(type) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = if (isSelected) palette.accent else palette.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }

        // Suggestions take the weighted space; while they are shown the grid is not composed.
        if (suggestions.isNotEmpty()) {
            // ─ Подсказки ─────────────────────────────────────────────────────
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                items(suggestions.size) { i ->
                    val s = suggestions[i]
                    // A tap passes the suggestion text to the model; the page itself changes no
                    // state here.
                    Row(
                        Modifier.fillMaxWidth().clickable { model.selectSuggestion(s) }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(
                            Icons.Default.Search,
                            null,
                            Modifier.size(16.dp),
                            palette.accent
                        )
                        Text(
                            s,
                            color = palette.textPrimary,
                            fontSize = 14.sp
                        )
                    }
                    // A divider follows every suggestion, including the last one.
                    HorizontalDivider(
                        Modifier.padding(horizontal = 16.dp),
                        thickness = 1.dp,
                        color = palette.surface
                    )
                }
            }
        } else {
            // ─ Категории / индикатор загрузки ───────────────────────────────
            // Категории — только при поиске по названию с пустым запросом, иначе отступ.
            if (model.searchType == "title" && model.searchText.isEmpty()) {
                // Shown only for a title search with empty text; a typed query or another search
                // type hides the chips but keeps selectedCat and the applied category as they are.
                LazyRow(
                    contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    items(CATEGORIES.size) { i ->
                        val cat = CATEGORIES[i]
                        // A tap only sets selectedCat; the category effect above then updates the
                        // model and reloads.
                        val isSelected = cat == selectedCat
                        Text(
                            text = cat,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (isSelected) palette.accent.copy(0.14f) else Color.Transparent)
                                .clickable { selectedCat = cat }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            color = if (isSelected) palette.accent else palette.textSecondary,
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            } else {
                // Keeps a small gap under the search-type chips when the category row is hidden.
                Spacer(Modifier.height(4.dp))
            }

            // Only a refresh over an existing list shows this bar; a refresh with no items shows
            // skeleton rows in the grid.
            if (isLoading && items.itemCount > 0) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = palette.accent,
                    trackColor = palette.accent.copy(0.12f),
                )
            }

            // ─ Пустой результат ──────────────────────────────────────────────
            if (!isLoading && items.itemCount == 0) {
                // Reached only when no refresh is running and there are no items; a refresh with
                // no items goes to the grid branch and shows skeletons.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = Icons.Default.SearchOff,
                            contentDescription = null,
                            modifier = Modifier.size(52.dp),
                            tint = palette.textSecondary.copy(alpha = 0.5f),
                        )
                        Text("Ничего не найдено", color = palette.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        Text(
                            "Попробуйте изменить фильтры\nили поисковый запрос",
                            color = palette.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(4.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(palette.accent)
                                .clickable {
                                    // The model's filters are cleared first, then the chip goes
                                    // back to "Все"; if the applied category differs, the category
                                    // effect sends empty values and reloads.
                                    model.clearFilters()
                                    selectedCat = "Все"
                                }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                        ) {
                            Text("Сбросить фильтры", color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            } else {
                // ─ Сетка фильмов 3 в ряд ────────────────────────────────────
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = catalogListState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Скелетоны — только при первой загрузке, когда данных нет
                    if (isLoading && items.itemCount == 0) {
                        // Four placeholder rows keyed "skel_0" to "skel_3", so they never share
                        // keys with the "row_" rows that follow.
                        items(4, key = { "skel_$it" }, itemContent = skeletonRowItem)
                    } else {
                        val count = items.itemCount
                        // Rounds up to whole rows: 7 movies give (7 + 2) / 3 = 3 rows, the last
                        // with one card and two spacers.
                        val rows = (count + 2) / 3
                        // Rows are keyed by index, so appending a page keeps existing row keys
                        // stable and the saved row index keeps pointing at the same row.
                        items(rows, key = { "row_$it" }) { rowIndex ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                repeat(3) { col ->
                                    val movieIndex = rowIndex * 3 + col
                                    if (movieIndex < count) {
                                        // Reading through the paging items' get also tells Paging
                                        // which index is being viewed, which is what triggers
                                        // loading of the next page near the end.
                                        val film = items[movieIndex]
                                        // A null entry is a slot not loaded yet and shows a
                                        // skeleton box of the same size as a card.
                                        if (film != null) {
                                            MovieCard(
                                                film = film,
                                                modifier = Modifier.weight(1f).aspectRatio(2f / 3f),
                                                onClick = { navigateToMovieDetailsScreen(film.id.toString()) },
                                                onDetailsClick = { selectedMovie = film; showQuickLook = true },
                                            )
                                        } else {
                                            SkeletonBox(Modifier.weight(1f).aspectRatio(2f / 3f))
                                        }
                                    } else {
                                        // A weighted spacer fills a missing column so the cards in
                                        // a short last row keep the same width as in full rows.
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ── FilterSheet ──────────────────────────────────────────────────────────
    if (showFilters) {
        // Applying pushes the sheet's state into the model through applyFilter and then closes the
        // sheet; dismissing changes nothing.
        FilterSheet(
            onDismiss = { showFilters = false },
            onApply = { state ->
                applyFilter(model, state)
                showFilters = false
            },
        )
    }

    // ── QuickLook ────────────────────────────────────────────────────────────
    if (showQuickLook && selectedMovie != null) {
        // The null check above lets the !! reads go through; "watch" closes the dialog before
        // navigating, and "favorite" launches the add in the page's scope and closes the dialog at
        // once without waiting for it to finish.
        QuickLookDialog(
            movie = selectedMovie!!,
            onDismiss = { showQuickLook = false },
            onWatch = {
                showQuickLook = false; navigateToMovieDetailsScreen(selectedMovie!!.id.toString())
            },
            onFavorite = {
                scope.launch { addSelectedMovieToFavorite(addMovieToFavoriteUseCase, selectedMovie) }; showQuickLook =
                false
            },
        )
    }
}

/** Применяет FilterState к VM и запускает загрузку. */
private fun applyFilter(vm: HomePageViewModel, state: FilterState) {
    // The second argument is the label as selected, the first its mapped value or "" when the
    // label has no mapping.
    vm.updateCurrentGenre(
        GENRE_API_VALUE[state.selectedGenre] ?: "",
        state.selectedGenre
    )
    // Same lookup as for genre, through CATEGORY_API_VALUE.
    vm.updateCurrentCategory(
        CATEGORY_API_VALUE[state.selectedCategory] ?: "",
        state.selectedCategory
    )
    // toInt() drops the fraction of the slider value: 1999.7f becomes "1999", passed as both value
    // and label.
    vm.updateCurrentYearFrom(
        state.yearFrom.toInt().toString(),
        state.yearFrom.toInt().toString()
    )
    // The upper year bound is truncated the same way, 2024.9f giving "2024".
    vm.updateCurrentYearTo(state.yearTo.toInt().toString(), state.yearTo.toInt().toString())
    // Only a range narrower than the full 0..10 sends bounds: 6.5..10 sends "6" and "10", while
    // 0..10 clears both with empty strings.
    if (state.ratingFrom > 0f || state.ratingTo < 10f) {
        vm.updateCurrentKpFrom(
            state.ratingFrom.toInt().toString(),
            state.ratingFrom.toInt().toString()
        )
        vm.updateCurrentKpTo(state.ratingTo.toInt().toString(), state.ratingTo.toInt().toString())
    } else {
        vm.updateCurrentKpFrom("", "")
        vm.updateCurrentKpTo("", "")
    }
    // Берём первую выбранную страну
    val country = state.selectedCountries.firstOrNull() ?: ""
    vm.updateCurrentCountry(country, country)
    // One forced reload after all updates, so the list is fetched once with the whole filter set.
    vm.loadListMovies(forceRefresh = true)
}
