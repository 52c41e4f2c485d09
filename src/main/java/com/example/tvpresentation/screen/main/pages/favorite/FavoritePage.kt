/*
 * Renders a TV grid of the user's favourite movies from a view model, which Koin resolves by
 * default. The view model supplies paged movies, auth state, sort order, search query and the
 * result of a clear-all request. A full-width header item holds the title with a total count, a
 * search field, a sort toggle and, for signed-in users with a non-empty list, a clear-all button
 * behind a confirmation dialog. Loaded movies are filtered here by title, grouped into sections by
 * their first category code and ordered by a fixed label list. Each section gets a full-width
 * heading followed by its movie cards. User actions go back through the view model's setters, and
 * the dialog flag is the page's only local state.
 */
package com.example.tvpresentation.screen.main.pages.favorite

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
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
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridState
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.rememberTvLazyGridState
import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.tvpresentation.palette
import com.example.tvpresentation.rememberGridColumns
import com.example.tvpresentation.components.MovieCardRich
import com.example.tvpresentation.util.posterUrl
import org.koin.androidx.compose.koinViewModel

/**
 * Shape for the title banner; the same value is passed to clip, background and border so the fill
 * and the outline share their corners.
 */
private val chipShape = RoundedCornerShape(10.dp)
/**
 * Smaller shape shared by the search field, the sort toggle, the clear-all button and the category
 * headings.
 */
private val itemShape = RoundedCornerShape(8.dp)

/**
 * Entry composable for the favourites tab. Because the grid state is a parameter, a caller that
 * holds it can keep the scroll position when this page leaves composition and returns. Card clicks
 * are reported through navigateToMovieDetailsScreen with the movie id converted to a string.
 */
@Composable
fun FavoritePage(
    modifier: Modifier = Modifier,
    navigateToMovieDetailsScreen: (movieId: String) -> Unit,
    model: FavoritePageViewModel = koinViewModel(),
    state: TvLazyGridState = rememberTvLazyGridState(),
) {
    // These paging items are read throughout the grid content; itemCount and loadState drive the
    // count badge, the loader and the empty message, so those update as pages arrive.
    val lazyItems = model.listMovies.collectAsLazyPagingItems()
    // authState is a ResultModel, and only data == true counts as signed in, so a null or false
    // value hides both the clear-all button and the sync hint.
    val isAuth by model.authState.collectAsState()
    val sortOrder by model.sortOrder.collectAsState()
    val searchQuery by model.searchQuery.collectAsState()
    val clearAllState by model.clearAllState.collectAsState()

    val gridColumns = rememberGridColumns()

    // Both flags read the same refresh state, so they are never true together; when a refresh ends
    // in an error, neither the loader nor the empty message is shown. Appending later pages does
    // not count as loading here.
    val isLoading = lazyItems.loadState.refresh is LoadState.Loading
    // This checks the unfiltered item count, so a search that matches nothing leaves it false: no
    // empty message appears and the clear-all button stays visible.
    val isEmpty = lazyItems.loadState.refresh is LoadState.NotLoading && lazyItems.itemCount == 0

    // Uses plain remember, so the dialog flag resets if the page leaves composition.
    var showClearDialog by remember { mutableStateOf(false) }

    // Runs again each time clearAllState changes. A failed clear is acknowledged right away
    // through dismissClearAllState, so the state does not stay at FAILURE; other statuses,
    // including success, are not handled here.
    LaunchedEffect(clearAllState) {
        if (clearAllState?.status == ResultModel.Status.FAILURE) {
            model.dismissClearAllState()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        // Everything, the header included, lives inside one lazy grid, so the header scrolls with
        // the cards and D-pad focus moves through a single list. Full-width rows use a span equal
        // to gridColumns.
        TvLazyVerticalGrid(
            columns = TvGridCells.Fixed(gridColumns),
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            state = state,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            content = {
                item(span = { TvGridItemSpan(gridColumns) }) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Title row
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(chipShape)
                                .background(palette.chipBg, chipShape)
                                .border(1.dp, palette.chipBorder, chipShape)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Favorite,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Color(0xFFFF6B6B)
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = "Избранное",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Shows the total number of paged items, not the number left after the
                            // search filter. It is hidden while refreshing or when nothing is
                            // loaded.
                            if (!isLoading && lazyItems.itemCount > 0) {
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = "(${lazyItems.itemCount})",
                                    color = palette.textSecondary,
                                    fontSize = 13.sp,
                                )
                            }
                        }

                        // Controls row
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Search field
                            OutlinedTextField(
                                value = searchQuery,
                                onValueChange = { model.setSearchQuery(it) },
                                modifier = Modifier
                                    .weight(1f)
                                    .focusable(),
                                placeholder = {
                                    Text(
                                        text = "Поиск",
                                        color = palette.textSecondary,
                                    )
                                },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedTextColor = Color.White,
                                    unfocusedTextColor = Color.White,
                                    focusedContainerColor = palette.chipBg,
                                    unfocusedContainerColor = palette.chipBg,
                                    focusedIndicatorColor = palette.chipAccent,
                                    unfocusedIndicatorColor = palette.chipBorder,
                                    cursorColor = palette.chipAccent,
                                ),
                                shape = itemShape,
                            )

                            // Sort toggle
                            val sortInteraction = remember { MutableInteractionSource() }
                            // The same interaction source is passed to both clickable and
                            // focusable, so the focus state read here drives the toggle's fill,
                            // border width and text colour.
                            val sortFocused by sortInteraction.collectIsFocusedAsState()
                            Box(
                                modifier = Modifier
                                    .clip(itemShape)
                                    .background(
                                        if (sortFocused) palette.chipAccent.copy(alpha = 0.2f) else palette.chipBg,
                                        itemShape
                                    )
                                    .border(
                                        if (sortFocused) 1.5.dp else 1.dp,
                                        if (sortFocused) palette.chipAccent else palette.chipBorder,
                                        itemShape,
                                    )
                                    .clickable(
                                        interactionSource = sortInteraction,
                                        indication = null,
                                    ) {
                                        // Flips between the two orders; any value other than
                                        // NEWEST_FIRST becomes NEWEST_FIRST. The view model owns
                                        // the value, and the label below picks up the new order on
                                        // recomposition.
                                        model.setSortOrder(
                                            if (sortOrder == FavoriteSortOrder.NEWEST_FIRST)
                                                FavoriteSortOrder.OLDEST_FIRST
                                            else
                                                FavoriteSortOrder.NEWEST_FIRST
                                        )
                                    }
                                    .focusable(interactionSource = sortInteraction)
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                            ) {
                                // The arrow follows the order: a down arrow with the newest-first
                                // label, and an up arrow otherwise.
                                Text(
                                    text = if (sortOrder == FavoriteSortOrder.NEWEST_FIRST) "Сначала новые \u25BC" else "Сначала старые \u25B2",
                                    color = if (sortFocused) palette.chipAccent else palette.textSecondary,
                                    fontSize = 13.sp,
                                )
                            }

                            // Clear all button
                            if (!isEmpty && isAuth.data == true) {
                                // Remembered inside the conditional, so a new interaction source
                                // is created whenever the button leaves composition and comes
                                // back.
                                val clearInteraction = remember { MutableInteractionSource() }
                                val clearFocused by clearInteraction.collectIsFocusedAsState()
                                Box(
                                    modifier = Modifier
                                        .clip(itemShape)
                                        .background(
                                            if (clearFocused) Color(0xFFFF6B6B).copy(alpha = 0.2f) else palette.chipBg,
                                            itemShape
                                        )
                                        .border(
                                            if (clearFocused) 1.5.dp else 1.dp,
                                            if (clearFocused) Color(0xFFFF6B6B) else palette.chipBorder,
                                            itemShape,
                                        )
                                        .clickable(
                                            interactionSource = clearInteraction,
                                            indication = null,
                                        ) {
                                            // A click only opens the dialog; the clear itself is
                                            // requested from the dialog's confirm button.
                                            showClearDialog = true
                                        }
                                        .focusable(interactionSource = clearInteraction)
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(
                                            imageVector = Icons.Default.Delete,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = Color(0xFFFF6B6B),
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            text = "Очистить всё",
                                            color = Color(0xFFFF6B6B),
                                            fontSize = 13.sp,
                                        )
                                    }
                                }
                            }
                        }

                        // Auth hint
                        if (isAuth.data == true) {
                            // Uses the same signed-in check as the clear-all button but not its
                            // non-empty condition, so the hint also shows on an empty list.
                            Text(
                                modifier = Modifier.padding(vertical = 4.dp),
                                text = "Избранное сохраняется в аккаунте и синхронизируется между устройствами",
                                color = palette.textSecondary.copy(alpha = 0.7f),
                                fontSize = 11.sp,
                            )
                        }
                    }
                }

                if (isLoading)
                    item(span = { TvGridItemSpan(gridColumns) }) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = palette.chipAccent)
                        }
                    }

                if (isEmpty)
                    item(span = { TvGridItemSpan(gridColumns) }) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Избранное пусто",
                                color = palette.textSecondary,
                                fontSize = 14.sp,
                            )
                        }
                    }

                val collectedMovies = buildList {
                    // Walks every index the pager reports and reads each one through the paging
                    // items. Null entries for placeholders that have not loaded yet are skipped by
                    // the continue below.
                    for (i in 0 until lazyItems.itemCount) {
                        val movie = lazyItems[i] ?: continue
                        // A blank query keeps every movie; otherwise the title must contain the
                        // query, ignoring case, so "ma" matches a title containing "Ma". Only
                        // titles are searched, not genres or other fields.
                        val matches = searchQuery.isBlank() || movie.title.contains(searchQuery, ignoreCase = true)
                        if (matches) add(movie)
                    }
                }
                groupByCategory(collectedMovies).forEach { (categoryLabel, movies) ->
                    item(key = "section_$categoryLabel", span = { TvGridItemSpan(gridColumns) }) {
                        // Section heading that spans the full row. Its key is built from the
                        // label, and that key is unique because groupBy yields one entry per
                        // label.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp)
                                .clip(itemShape)
                                .background(palette.chipBg, itemShape)
                                .border(1.dp, palette.chipBorder, itemShape)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The count in brackets is this section's filtered size, unlike the
                            // overall total in the title row.
                            Text(
                                text = "$categoryLabel (${movies.size})",
                                color = palette.chipAccent,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Keys use the movie id and fall back to the position if the lookup misses, so
                    // focus and scroll can follow a card when the list changes.
                    items(
                        count = movies.size,
                        key = { i -> movies.getOrNull(i)?.id ?: i },
                    ) { i ->
                        val movie = movies[i]
                        // Both helpers read only the first category code. A movie with no codes
                        // gets the fallback label and no season text.
                        val seriesSeasonsText = seriesSeasonsText(movie)
                        val categoryLabel = categoryLabel(movie)
                        // Card fields come from the xFields map, with blank strings turned into
                        // null. The rating accepts a comma as the decimal separator: "7,5" becomes
                        // "7.5" and parses to 7.5f, while a missing or non-numeric value gives
                        // null.
                        MovieCardRich(
                            modifier = Modifier.fillMaxWidth(),
                            title = movie.title,
                            posterUrl = posterUrl(movie.xFields),
                            categoryLabel = categoryLabel,
                            year = movie.xFields["year"]?.takeIf { it.isNotBlank() },
                            description = movie.xFields["genres"]?.takeIf { it.isNotBlank() },
                            rating = movie.xFields["rating_kp"]
                                ?.replace(',', '.')
                                ?.toFloatOrNull(),
                            qualityBadge = movie.xFields["quality"]?.takeIf { it.isNotBlank() },
                            statusLabel = seriesSeasonsText,
                            onClick = { navigateToMovieDetailsScreen(movie.id.toString()) },
                        )
                    }
                }
            }
        )

        // Clear all confirmation dialog
        if (showClearDialog) {
            // Dismissing with back or by tapping outside just closes the dialog. Confirm asks the
            // view model to clear and closes at once without waiting for the result; a failure
            // comes back through clearAllState, which is handled above.
            AlertDialog(
                onDismissRequest = { showClearDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        model.clearAllFavorites()
                        showClearDialog = false
                    }) {
                        Text(
                            text = "Очистить",
                            color = Color(0xFFFF6B6B),
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showClearDialog = false }) {
                        Text(text = "Отмена")
                    }
                },
                title = {
                    Text(text = "Очистить избранное?")
                },
                text = {
                    Text(text = "Все фильмы будут удалены из избранного.")
                },
            )
        }
    }
}

// Category order for grouping
private val CATEGORY_ORDER = listOf(
    "Фильмы",
    "Сериалы",
    "Мультфильмы",
    "Мультсериалы",
    "Аниме",
    "Аниме-сериалы",
    "TV-шоу",
    "Другое",
)

/**
 * Maps the first category code to a label and ignores any later codes. For example, category [29,
 * 26] yields the label for 29, and an empty list or any unlisted code gets the last entry. Every
 * string returned here also appears in CATEGORY_ORDER.
 */
private fun categoryLabel(movie: MovieModel): String = when (movie.category.firstOrNull()) {
    26  -> "Фильмы"
    29  -> "Сериалы"
    27  -> "Мультфильмы"
    28  -> "Мультсериалы"
    30  -> "Аниме"
    31  -> "Аниме-сериалы"
    32  -> "TV-шоу"
    else -> "Другое"
}

private fun seriesSeasonsText(movie: MovieModel): String? {
    // Only these four codes get a season line; all others, including 26 and an empty category
    // list, return null.
    val isSeries = movie.category.firstOrNull() in listOf(29, 28, 31, 32)
    if (!isSeries) return null
    // A missing or blank last_season value hides the line entirely.
    val lastSeason = movie.xFields["last_season"]?.takeIf { it.isNotBlank() } ?: return null
    // Text that is not a number is shown as it is after the plural label, so "1-2" gives that
    // label followed by ": 1-2". The grammar rules below are skipped in that case.
    val n = lastSeason.toIntOrNull() ?: return "Сезонов: $lastSeason"
    // Picks the noun form from the number's last digits. Endings 11 to 14 are checked first
    // because they override the last-digit rule. For example, 11 and 112 take the plural form, 21
    // takes the singular form (21 % 10 == 1), 3 and 24 take the second form, and 5 or 10 take the
    // plural form.
    val word = when {
        n % 100 in 11..14 -> "Сезонов"
        n % 10 == 1       -> "Сезон"
        n % 10 in 2..4    -> "Сезона"
        else              -> "Сезонов"
    }
    // Negative numbers pass through as well. Kotlin's % keeps the sign, so -1 % 10 is -1, which
    // matches no digit case and gives the plural form.
    return "$word: $n"
}

/**
 * groupBy keeps labels in the order they first appear and keeps movies in their input order within
 * each label. sortedBy is stable, so sections follow CATEGORY_ORDER while movies keep their paged
 * order. For example, movies with codes 29, 26, 29 give the 26 section first, then the 29 section
 * with both of its movies in their original order. A label missing from CATEGORY_ORDER would map
 * to Int.MAX_VALUE and sort after all known labels.
 */
private fun groupByCategory(items: List<MovieModel>): List<Pair<String, List<MovieModel>>> =
    items.groupBy { categoryLabel(it) }
        .toList()
        .sortedBy { (label, _) ->
            CATEGORY_ORDER.indexOf(label).let { if (it < 0) Int.MAX_VALUE else it }
        }
