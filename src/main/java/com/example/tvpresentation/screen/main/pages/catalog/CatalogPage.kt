/*
 * Shows a paged grid of movie cards with a filter bar at the top, and keeps the filter choices in
 * HomePageViewModel. Each filter callback stores a (value, label) pair in the model and then calls
 * loadListMovies. The Paging refresh and append states decide whether a loader, an error with a
 * retry button or an empty message with a reset button appears between the filters and the cards.
 * When a card is clicked, its key is saved in rememberSaveable state before navigating. On return,
 * a retrying LaunchedEffect moves focus back to that card.
 */
package com.example.tvpresentation.screen.main.pages.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.foundation.ExperimentalTvFoundationApi
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridState
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.rememberTvLazyGridState
import androidx.tv.material3.Text

import com.example.tvpresentation.palette
import com.example.tvpresentation.rememberGridColumns
import com.example.tvpresentation.components.FiltersTab
import com.example.tvpresentation.components.MovieCardRich
import com.example.tvpresentation.screen.main.pages.home.HomePageViewModel
import com.example.tvpresentation.util.posterUrl

import kotlinx.coroutines.delay

import org.koin.androidx.compose.koinViewModel

/**
 * The grid state is a parameter with a remembered default, so a caller can hoist it and keep the
 * scroll position across recompositions or navigation.
 */
@OptIn(ExperimentalTvFoundationApi::class)
@Composable
fun CatalogPage(
    modifier: Modifier,
    navigateToMovieDetailsScreen: (movieId : String) -> Unit,
    model: HomePageViewModel = koinViewModel(),
    state: TvLazyGridState = rememberTvLazyGridState()
){
    // Each change in the paging data or its load states recomposes the grid, so the loader, error
    // and empty items below are chosen again from the latest state.
    val movies = model.listMovies.collectAsLazyPagingItems()

    // The column count is used both for the fixed grid cells and for every full-width span below,
    // so header and status rows always cover the whole row.
    val columns = rememberGridColumns()

    // Ключ сфокусированной карточки. Сохраняется между навигациями (on back).
    val focusedItemKey = rememberSaveable { mutableStateOf<String?>(null) }

    // Восстановление фокуса на последней открытой карточке: делаем до 40 попыток
    // с интервалом 80мс (~3.2с), пока грид не подгрузит данные и не скомпонует нужный элемент.
    val initialFocusRequester = remember { FocusRequester() }
    // The effect runs once when the page enters composition. requestFocus throws while no card has
    // the initialFocusRequester attached, which happens when the saved key is null or that card is
    // not composed yet. The exception is swallowed and the loop tries again; if the card never
    // appears, all 40 attempts fail quietly and focus is left alone.
    LaunchedEffect(Unit) {
        repeat(40) {
            // Having items does not mean the remembered card is composed, so a positive count only
            // allows an attempt and does not guarantee success.
            if (movies.itemCount > 0) {
                try {
                    initialFocusRequester.requestFocus()
                    return@LaunchedEffect
                } catch (_: Exception) {}
            }
            // The delay also runs while the list is still empty, so an initial load slower than
            // about 3.2 s uses up every attempt.
            delay(80)
        }
    }

    TvLazyVerticalGrid(
        columns = TvGridCells.Fixed(columns),
        modifier = modifier.fillMaxSize(),
        state = state,
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {

        // A top spacer that spans all columns pushes the filters down from the edge of the screen.
        item(span = { TvGridItemSpan(columns) }) { Spacer(Modifier.height(18.dp)) }

        item(span = { TvGridItemSpan(columns) }) {
            // Every selection first updates the model and then calls loadListMovies, so the reload
            // is only issued after the new value is stored. The second argument of each update is
            // the label that the selected fields below read back from the model's pairs.
            FiltersTab(
                {},
                onSelectCategory = {
                    model.updateCurrentCategory(
                        when (it) {
                            "Фильмы" -> "26"
                            "Сериалы" -> "29"
                            "Мультфильмы" -> "27"
                            "Мультсериалы" -> "28"
                            "Аниме" -> "30"
                            "Аниме-сериалы" -> "31"
                            "TV-шоу" -> "32"
                            "Все" -> ""
                            else -> ""
                        }, it
                    )
                    model.loadListMovies()
                },
                onSelectGenre = {
                    model.updateCurrentGenre(
                        when (it) {
                            "Боевики" -> "боевик"
                            "Приключения" -> "приключения"
                            "Фэнтези" -> "фэнтези"
                            "Вестерн" -> "вестерн"
                            "Фантастические" -> "фантастика"
                            "Комедии" -> "комедия"
                            "Детективы" -> "детектив"
                            "Криминальные" -> "криминал"
                            "Мелодрама" -> "мелодрама"
                            "Триллеры" -> "триллер"
                            "Военные" -> "военный"
                            "Исторические" -> "история"
                            "Спортивные" -> "спортивный"
                            "Драма" -> "драма"
                            "Семейные" -> "семейный"
                            "Все" -> ""
                            "Документальные" -> "документальный"
                            else -> ""
                        }, it
                    )
                    model.loadListMovies()

                },
                onSelectKpIdFrom = {
                    if (it != "-") {
                        // A numeric choice is stored as both value and label, for example "7"
                        // becomes ("7", "7"); "-" means no lower bound and becomes ("", "-").
                        model.updateCurrentKpFrom(it, it)
                    }else{
                        // The label stays "-" so the filter bar still shows the dash while the
                        // value sent to the model is empty.
                        model.updateCurrentKpFrom("", "-")
                    }
                    model.loadListMovies()
                          },
                onSelectKpIdTo = {
                    if (it != "-") {
                        // Follows the same rule as the lower bound: "-" clears the value but keeps
                        // "-" as the visible label.
                        model.updateCurrentKpTo(it, it)
                    }else{
                        model.updateCurrentKpTo("", "-")
                    }
                    model.loadListMovies()
                },
                onSelectYearFrom = {
                    if (it != "-") {
                        // The year bounds use the same "-" convention as the rating bounds, giving
                        // an empty value and a dash label.
                        model.updateCurrentYearFrom(it, it)
                    }else{
                        model.updateCurrentYearFrom("", "-")
                    }
                    model.loadListMovies()
                },
                onSelectYearTo = {
                    if (it != "-") {
                        // The upper year bound stores "" for "-", so only a real year limits the
                        // range.
                        model.updateCurrentYearTo(it, it)
                    }else{
                        model.updateCurrentYearTo("", "-")
                    }
                    model.loadListMovies()
                },
                selectedCategory = model.currentCategory.second,
                selectedGenre = model.currentGenre.second,
                selectedKpFrom = model.currentKpFrom.second,
                selectedKpTo = model.currentKpTo.second,
                selectedYearFrom = model.currentYearFrom.second,
                selectedYearTo = model.currentYearTo.second
            )
        }

        // ── Пустое состояние / ошибка / лоадер ──────────────────────────────
        val isLoading = movies.loadState.refresh is LoadState.Loading
        // Only the refresh state counts here, so a failed append does not replace the cards with
        // the error block.
        val isError = movies.loadState.refresh is LoadState.Error
        // The empty message needs a finished, successful refresh. While loading or after an error,
        // a zero count shows the loader or the error instead.
        val isEmpty = !isLoading && !isError && movies.itemCount == 0

        // The large loader replaces the content area during a refresh; cards already held by the
        // paging items are still emitted below it.
        if (isLoading) {
            item(span = { TvGridItemSpan(columns) }) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(400.dp),
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.material3.CircularProgressIndicator(
                        color = palette.accent
                    )
                }
            }
        }

        // Retry calls loadListMovies without changing any filter, so the same query is requested
        // again.
        if (isError) {
            item(span = { TvGridItemSpan(columns) }) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Ошибка загрузки", color = palette.textSecondary, fontSize = 16.sp)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Повторить",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .background(palette.chipBg, RoundedCornerShape(10.dp))
                                .border(1.dp, palette.chipBorder, RoundedCornerShape(10.dp))
                                .clickable { model.loadListMovies() }
                                .focusable()
                                .padding(horizontal = 20.dp, vertical = 10.dp)
                        )
                    }

                }
            }
        }

        // This block appears only after a successful refresh with zero items. The reset button
        // calls clearFilters, which is the way out of an empty result.
        if (isEmpty) {
            item(span = { TvGridItemSpan(columns) }) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Ничего не найдено", color = palette.textSecondary)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Сбросить фильтры",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .background(palette.chipBg, RoundedCornerShape(10.dp))
                                .border(1.dp, palette.chipBorder, RoundedCornerShape(10.dp))
                                .clickable { model.clearFilters() }
                                .focusable()
                                .padding(horizontal = 20.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }

        // ── Элементы с пагинацией ────────────────────────────────────────────
        items(
            count = movies.itemCount,
            key = { index -> movies[index]?.id ?: index }
        ) { index ->
            val item = movies[index]
            // Paging placeholders come back as null and render nothing. The key lambda above gives
            // them the index as their key.
            if (item != null) {
                // Only the first category id is used, with the reverse of the filter mapping
                // above. An empty list or an unlisted id shows "...".
                val category = when (item.category.getOrNull(0)) {
                    26 -> "Фильмы"
                    29 -> "Сериалы"
                    27 -> "Мультфильмы"
                    28 -> "Мультсериалы"
                    30 -> "Аниме"
                    31 -> "Аниме-сериалы"
                    32 -> "TV-шоу"
                    else -> "..."
                }

                // Для сериалов собираем индикатор сезонов из x_fields.last_season.
                val isSeriesHint =
                    item.category.getOrNull(0) in listOf(29, 28, 31, 32)
                // A blank value gives no hint. A number picks the Russian plural form: 21 gives
                // "Сезон: 21", 3 gives "Сезона: 3", and 12 gives "Сезонов: 12" because 11–14 are
                // checked first. Non-numeric text is kept as "Сезонов: <text>".
                val lastSeason = item.xFields["last_season"]
                    ?.takeIf { it.isNotBlank() }
                    ?.let { season ->
                        season.toIntOrNull()?.let { n ->
                            val n100 = n % 100
                            val label = when {
                                n100 in 11..14 -> "Сезонов"
                                n % 10 == 1 -> "Сезон"
                                n % 10 in 2..4 -> "Сезона"
                                else -> "Сезонов"
                            }
                            "$label: $n"
                        } ?: "Сезонов: $season"
                    }
                // The season hint reaches the card only when the first category id is in the list
                // above; other items get null.
                val seriesHintForCard = if (isSeriesHint) lastSeason else null

                // Besides the fields read below, the poster URL is derived from the same x_fields
                // map.
                val poster = posterUrl(item.xFields)

                // Год — из x_fields.
                val year = item.xFields["year"]?.takeIf { it.isNotBlank() }

                // Жанры из поля `genres` — короткий список для подписи на карточке.
                val genres = item.xFields["genres"]?.takeIf { it.isNotBlank() }

                // Рейтинг Кинопоиска: parse Float из строки (x_fields хранит как String).
                val rating = item.xFields["rating_kp"]
                    ?.replace(',', '.')
                    ?.toFloatOrNull()

                // Качество — из x_fields.
                val quality = item.xFields["quality"]?.takeIf { it.isNotBlank() }

                // Focus-якорь: карточка, открытая последней, захватывает initialFocusRequester.
                val cardModifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if ("grid:${item.id}" == focusedItemKey.value)
                            Modifier.focusRequester(initialFocusRequester)
                        else Modifier
                    )

                // A blank year, genres or quality, or a rating that cannot be parsed, is passed as
                // null. A comma decimal such as "7,5" becomes 7.5f through the replace before
                // parsing.
                MovieCardRich(
                    title = item.title,
                    posterUrl = poster,
                    categoryLabel = category,
                    year = year,
                    description = genres,
                    rating = rating,
                    qualityBadge = quality,
                    statusLabel = seriesHintForCard,
                    modifier = cardModifier
                ) {
                    // The key is saved before navigating, so when the page returns, the card with
                    // the matching "grid:" key attaches initialFocusRequester and the effect can
                    // focus it.
                    focusedItemKey.value = "grid:${item.id}"
                    navigateToMovieDetailsScreen("${item.id}")
                }
            }
        }

        // While the next page loads, a smaller full-width loader is added after the last card.
        if (movies.loadState.append is LoadState.Loading) {
            item(span = { TvGridItemSpan(columns) }) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(100.dp),
                    contentAlignment = Alignment.Center
                ) {
                    androidx.compose.material3.CircularProgressIndicator(
                        color = palette.accent,
                        modifier = Modifier.padding(24.dp)
                    )
                }
            }
        }
    }
}
