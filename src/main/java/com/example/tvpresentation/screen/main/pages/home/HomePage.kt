/*
 * Builds the TV home screen as one vertical lazy list: a header, a rotating hero card, and
 * horizontally scrolling shelves of movie cards fed by a Koin-provided view model. HomePage
 * collects the view model's paged flows as LazyPagingItems and its state flows as plain values. It
 * shows a section only when its source has items, and hands each shelf either an index accessor or
 * a ready list. A remembered heroIndex is shared between the rotation timer, the hero card and its
 * page dots. A FocusRequester created in HomePage is attached to the hero's button, so the focus
 * loop there can reach it only once the hero has rendered. Every card click turns the movie id
 * into a string and passes it to the navigation callback.
 */
package com.example.tvpresentation.screen.main.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.example.domain.model.MovieModel
import com.example.domain.model.SeriesUpdateInfo
import com.example.tvpresentation.components.MovieCardRich
import com.example.tvpresentation.palette
import com.example.tvpresentation.util.posterUrl
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

/**
 * Looks only at the first entry of the category list; an empty list or any id outside the listed
 * cases gives "...". For example, listOf(29, 26) is labelled by 29 alone.
 */
internal fun categoryLabel(category: List<Int>) = when (category.getOrNull(0)) {
    26 -> "Фильмы"
    27 -> "Мультфильмы"
    28 -> "Мультсериалы"
    29 -> "Сериалы"
    30 -> "Аниме"
    31 -> "Аниме-сериалы"
    32 -> "TV-шоу"
    else -> "..."
}

/**
 * Width in dp shared by the cards of all three shelf composables below, so their columns line up.
 */
private const val CARD_WIDTH = 150

@Composable
fun HomePage(
    modifier: Modifier,
    navigateToMovieDetailsScreen: (String) -> Unit,
    model: HomePageViewModel = koinViewModel()
) {
    // Reading an index through LazyPagingItems is what tells paging which items are needed, and a
    // slot can be null while its page is still loading; the sections below rely on both.
    val heroListMovies = model.heroListMovies.collectAsLazyPagingItems()
    val continueWatching = model.continueWatchingPaging.collectAsLazyPagingItems()
    val youWatchIds by model.youWatchIds.collectAsState()
    val seriesUpdates by model.seriesUpdates.collectAsState()
    val newReleases = model.newReleases.collectAsLazyPagingItems()
    val popular = model.popular.collectAsLazyPagingItems()
    val tmdbTrending by model.tmdbTrending.collectAsState()

    // Both conditions must hold: a non-empty id set with no loaded paged items, or loaded items
    // with an empty id set, hides the continue-watching shelf.
    val showYouWatch = youWatchIds.isNotEmpty() && continueWatching.itemCount > 0

    // Rotate the hero card every 7 seconds while there is more than one item.
    val heroIndex = remember { mutableIntStateOf(0) }
    // Keyed on the item count, so each time more pages load the effect restarts and the 7 s timer
    // begins again, keeping the current index. The modulo wraps around: with 3 items the index
    // goes 1, 2, 0, 1.
    LaunchedEffect(heroListMovies.itemCount) {
        if (heroListMovies.itemCount > 1) {
            while (true) {
                delay(7000)
                heroIndex.intValue = (heroIndex.intValue + 1) % heroListMovies.itemCount
            }
        }
    }

    // Retry focusing the hero button until it is attached to the layout.
    val requester = remember { FocusRequester() }
    // requestFocus throws while the button's node is not attached yet. The loop tries up to 40
    // times, 80 ms apart, which is about 3.2 s, and stops at the first success. Because it is
    // keyed on whether any hero item exists, it starts again only when the list goes from empty
    // to loaded.
    LaunchedEffect(heroListMovies.itemCount > 0) {
        // The key is a Boolean, so the effect also restarts when the list becomes empty; this
        // check makes that run end at once.
        if (heroListMovies.itemCount <= 0) return@LaunchedEffect
        repeat(40) {
            // Any exception is treated as "not attached yet" rather than being allowed to end the
            // coroutine.
            val ok = try { requester.requestFocus(); true } catch (_: Exception) { false }
            if (ok) return@LaunchedEffect
            delay(80)
        }
    }

    // Each section is a single item of this column, and a section whose source is empty adds no
    // item at all, so hidden sections leave no gap.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item { TvTopBar() }

        if (heroListMovies.itemCount > 0) {
            item {
                // coerceIn keeps heroIndex inside a list that has shrunk: index 4 after a refresh
                // down to 3 items becomes 2. If the slot is still null, no hero renders, so the
                // focus loop's attempts fail until it appears.
                val idx = heroIndex.intValue.coerceIn(0, heroListMovies.itemCount - 1)
                heroListMovies[idx]?.let { m ->
                    TvHeroCard(
                        movie = m,
                        count = heroListMovies.itemCount,
                        index = idx,
                        onClick = { navigateToMovieDetailsScreen(m.id.toString()) },
                        requester = requester
                    )
                }
            }
        }

        if (showYouWatch) {
            item {
                // movieAt reads continueWatching by index inside the row, so items are loaded as
                // the shelf composes them.
                TvMovieRow(
                    title = "Продолжить просмотр",
                    count = continueWatching.itemCount,
                    movieAt = { continueWatching[it] },
                    onClick = navigateToMovieDetailsScreen
                )
            }
        }

        if (seriesUpdates.isNotEmpty()) {
            // seriesUpdates is a plain list from a state flow, so the whole list is passed to the
            // row at once.
            item { TvSeriesUpdatesRow(seriesUpdates, navigateToMovieDetailsScreen) }
        }

        if (newReleases.itemCount > 0) {
            item {
                TvMovieRow(
                    title = "Новинки",
                    count = newReleases.itemCount,
                    movieAt = { newReleases[it] },
                    onClick = navigateToMovieDetailsScreen
                )
            }
        }

        if (popular.itemCount > 0) {
            item {
                TvMovieRow(
                    title = "Популярное",
                    count = popular.itemCount,
                    movieAt = { popular[it] },
                    onClick = navigateToMovieDetailsScreen
                )
            }
        }

        // Unlike the paged shelves, the trending shelf receives the complete list and indexes it
        // directly.
        if (tmdbTrending.isNotEmpty()) {
            item {
                TvTmdbRow(
                    title = "Популярно в мире",
                    movies = tmdbTrending,
                    onClick = navigateToMovieDetailsScreen
                )
            }
        }

    }
}

@Composable
private fun TvHeroCard(
    movie: MovieModel,
    count: Int,
    index: Int,
    onClick: () -> Unit,
    requester: FocusRequester
) {
    // When posterUrl gives null, no image is drawn and the card's background colour shows through.
    val img = posterUrl(movie.xFields)
    val year = movie.xFields["year"]?.takeIf { it.isNotBlank() }
    // Accepts a comma as the decimal separator: "7,5" becomes 7.5f; a missing or unparseable value
    // gives null.
    val rating = movie.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull()
    val quality = movie.xFields["quality"]?.takeIf { it.isNotBlank() }
    // Keeps only the first genre, trimmed: " Drama, Comedy" gives "Drama"; a blank field or an
    // empty first segment gives null.
    val genre = movie.xFields["genres"]?.takeIf { it.isNotBlank() }
        ?.split(",")?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    // Collects up to three parts in the order year, genre, rating; the rating is added only when
    // above zero, with one decimal, so 7.46 shows as "★ 7.5".
    val details = buildList {
        year?.let { add(it) }
        genre?.let { add(it) }
        if (rating != null && rating > 0) add("★ ${"%.1f".format(rating)}")
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(palette.backgroundCard)
    ) {
        if (img != null) {
            AsyncImage(
                model = img,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Drawn after the image, so it darkens the left side where the text column sits; the next
        // box then darkens toward the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Black.copy(alpha = 0.88f),
                        0.55f to Color.Black.copy(alpha = 0.35f),
                        1f to Color.Transparent
                    )
                )
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.45f)
                    )
                )
        )

        // Takes the left 52% of the card's width and is centred vertically, leaving the right side
        // of the poster visible.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 32.dp)
                .fillMaxWidth(0.52f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (quality != null) {
                Text(
                    quality,
                    modifier = Modifier
                        .background(palette.chipAccent.copy(alpha = 0.85f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                movie.title,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (details.isNotEmpty()) {
                Text(
                    details.joinToString(" · "),
                    color = palette.textSecondary,
                    fontSize = 13.sp
                )
            }
            // Only this button carries the requester, so it is the element the focus loop in
            // HomePage keeps trying to focus.
            Button(
                onClick = onClick,
                modifier = Modifier.focusRequester(requester),
                colors = ButtonDefaults.colors(
                    containerColor = palette.chipAccent,
                    contentColor = Color.Black,
                    focusedContainerColor = Color.White,
                    focusedContentColor = Color.Black
                ),
                border = ButtonDefaults.border(
                    border = Border.None,
                    focusedBorder = Border.None
                )
            ) {
                Text("Смотреть")
            }
        }

        // Page indicator, at most 8 dots.
        if (count > 1) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With more than 8 items only 8 dots are drawn, and an index of 8 or more
                // highlights none: count 12, index 9 shows dots 0 to 7, all inactive.
                repeat(minOf(count, 8)) { i ->
                    val active = i == index
                    Box(
                        modifier = Modifier
                            .size(if (active) 8.dp else 5.dp)
                            .clip(CircleShape)
                            .background(if (active) palette.chipAccent else Color.White.copy(alpha = 0.5f))
                    )
                }
            }
        }
    }
}

/**
 * Number of cards stacked in each column of a shelf; all three shelf composables use it to compute
 * columns and flat indexes.
 */
private const val ROWS = 2

@Composable
private fun TvMovieRow(
    title: String,
    count: Int,
    movieAt: (Int) -> MovieModel?,
    onClick: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            title,
            modifier = Modifier.padding(bottom = 10.dp),
            color = palette.textPrimary,
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp
        )
        // The column count (count + 1) / ROWS rounds up when ROWS is 2: count 5 gives 3 columns,
        // and the last column holds one card because index 5 fails the bound check.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each column stacks ROWS cards vertically.
            items((count + 1) / ROWS) { col ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (row in 0 until ROWS) {
                        // Fills columns top to bottom, then left to right: column 2, row 1 maps to
                        // item 5.
                        val index = col * ROWS + row
                        if (index < count) {
                            // A slot that is still loading returns null and leaves an empty space
                            // in its column instead of a card.
                            movieAt(index)?.let { m ->
                                MovieCardRich(
                                    title = m.title,
                                    posterUrl = posterUrl(m.xFields),
                                    categoryLabel = categoryLabel(m.category),
                                    year = m.xFields["year"]?.takeIf { it.isNotBlank() },
                                    description = m.xFields["genres"]?.takeIf { it.isNotBlank() },
                                    rating = m.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull(),
                                    qualityBadge = m.xFields["quality"]?.takeIf { it.isNotBlank() },
                                    null,
                                    modifier = Modifier.width(CARD_WIDTH.dp),
                                    onClick = { onClick(m.id.toString()) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TvTmdbRow(
    title: String,
    movies: List<MovieModel>,
    onClick: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                title,
                color = palette.textPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 17.sp
            )
            Text(
                "по данным TMDB",
                color = palette.textSecondary,
                fontSize = 11.sp
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Same column layout as TvMovieRow, but the list is fully present, so there are no
            // null slots. Here the rating comes from "tmdb_rating" with no comma replacement.
            items((movies.size + 1) / ROWS) { col ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (row in 0 until ROWS) {
                        val index = col * ROWS + row
                        if (index < movies.size) {
                            val m = movies[index]
                            MovieCardRich(
                                title = m.title,
                                posterUrl = posterUrl(m.xFields),
                                categoryLabel = categoryLabel(m.category),
                                year = m.xFields["year"]?.takeIf { it.isNotBlank() },
                                description = null,
                                rating = m.xFields["tmdb_rating"]?.toFloatOrNull(),
                                qualityBadge = null,
                                null,
                                modifier = Modifier.width(CARD_WIDTH.dp),
                                onClick = { onClick(m.id.toString()) }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TvSeriesUpdatesRow(
    updates: List<SeriesUpdateInfo>,
    onClick: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Вышли новые серии",
            modifier = Modifier.padding(bottom = 10.dp),
            color = palette.chipAccent,
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Uses the same column layout; the badge shows the update's own label, skipped when
            // blank, and the category label is the same fixed text on every card.
            items((updates.size + 1) / ROWS) { col ->
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (row in 0 until ROWS) {
                        val index = col * ROWS + row
                        if (index < updates.size) {
                            val info = updates[index]
                            // The card's title, poster, year, rating and click id all come from
                            // the wrapped movie, not from the update entry.
                            val m = info.movie
                            MovieCardRich(
                                title = m.title,
                                posterUrl = posterUrl(m.xFields),
                                categoryLabel = "Обновление",
                                year = m.xFields["year"]?.takeIf { it.isNotBlank() },
                                description = null,
                                rating = m.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull(),
                                qualityBadge = info.label.takeIf { it.isNotBlank() },
                                null,
                                modifier = Modifier.width(CARD_WIDTH.dp),
                                onClick = { onClick(m.id.toString()) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The page's header: title and subtitle above the rows. */
@Composable
private fun TvTopBar() {
    Column(modifier = Modifier.padding(bottom = 4.dp)) {
        Text(
            "Главная",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = palette.textPrimary,
        )
        Text(
            "Фильмы и сериалы",
            fontSize = 14.sp,
            color = palette.textSecondary,
        )
    }
}
