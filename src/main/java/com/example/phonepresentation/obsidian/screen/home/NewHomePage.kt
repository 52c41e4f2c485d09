/*
 * Builds the home screen as one vertically scrolling list: a rotating hero banner, then horizontal
 * sections for continue-watching, new, popular and trending titles, with an assistant widget
 * floating in the bottom corner. Four paged sources from the view model become lazy paging items,
 * and two plain flows (trending, series updates) are collected as state. Each section appears only
 * when its source has items, except trending, which shows placeholder cards while its list is
 * empty. Card taps navigate by movie id. Long presses set one shared nullable quick-look movie
 * that opens a dialog above the list, and clearing it closes the dialog.
 */
package com.example.phonepresentation.obsidian.screen.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import coil.compose.AsyncImage
import com.example.domain.model.MovieModel
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.phonepresentation.R
import com.example.phonepresentation.obsidian.components.HorizontalMovieCard
import com.example.phonepresentation.obsidian.components.QuickLookDialog
import com.example.phonepresentation.obsidian.components.shimmerBrush
import com.example.phonepresentation.obsidian.palette.palette
import com.example.phonepresentation.screen.main.pages.home.AiAssistantWidget
import com.example.phonepresentation.screen.main.pages.home.HomePageViewModel
import com.example.phonepresentation.util.posterUrl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

@Composable
fun NewHomePage(
    navigateToMovieDetailsScreen: (movieId: String) -> Unit,
    onNavigateToLogin: () -> Unit,
    vm: HomePageViewModel = koinViewModel(),
) {
    // Reading an item by index from these paging items can return null while its page is not yet
    // loaded, which is why every row below has a skeleton branch.
    val heroItems       = vm.heroListMovies.collectAsLazyPagingItems()
    val continueItems   = vm.continueWatchingPaging.collectAsLazyPagingItems()
    val newItems        = vm.newReleases.collectAsLazyPagingItems()
    val popularItems    = vm.popular.collectAsLazyPagingItems()
    // Unlike the paged sources above, trending and series updates arrive as whole lists. They have
    // no per-item placeholders, so an empty list is the only sign that nothing has loaded.
    val tmdbTrending    by vm.tmdbTrending.collectAsState()
    val seriesUpdates   by vm.seriesUpdates.collectAsState()

    // The favorite use case comes straight from Koin rather than through the view model. The hero
    // and dialog handlers pass it to helper functions together with the chosen movie.
    val addMovieToFavoriteUseCase = koinInject<AddMovieToFavoriteUseCase>()
    // This scope is cancelled when the page leaves composition, so a favorite call still running
    // at that moment is cancelled with it.
    val scope   = rememberCoroutineScope()

    // Keyed on Unit, so it runs once each time the page enters composition, not on recomposition.
    // The row is loaded anew each time, so it shows what was just watched.
    LaunchedEffect(Unit) {
        vm.loadContinueWatching(forceRefresh = true)
        vm.loadTmdbTrending()
    }

    // Hero carousel auto-advances every 5 seconds
    var heroIndex by remember { mutableStateOf(0) }
    // Keyed on the item count, so each change in count cancels the loop and starts a new one, and
    // the first advance comes 5 seconds after that change. heroIndex itself is not reset. With 3
    // items the index runs 0, 1, 2, 0 and so on.
    LaunchedEffect(heroItems.itemCount) {
        delay(5000)
        while (true) {
            // With 0 or 1 items the index is left unchanged, which also keeps the modulo from
            // running with a divisor of zero.
            if (heroItems.itemCount > 1) {
                heroIndex = (heroIndex + 1) % heroItems.itemCount
            }
            delay(5000)
        }
    }
    // Clamps the index when the count has shrunk since the last tick, for example index 4 with 3
    // items shows item 2. The stored index is corrected on the next tick, since (4 + 1) % 3 = 2.
    val safeHeroIndex = if (heroItems.itemCount > 0) heroIndex.coerceIn(0, heroItems.itemCount - 1) else 0
    // This can still be null when that page is not loaded. HeroSection then draws only the
    // gradient and the dots.
    val heroMovie     = if (heroItems.itemCount > 0) heroItems[safeHeroIndex] else null
    // Only the refresh state counts here, so appending later pages does not bring back the
    // skeleton.
    val isHeroLoading = heroItems.loadState.refresh is LoadState.Loading

    // One slot is shared by all rows: whichever card was long-pressed last is shown, and null
    // means no dialog.
    var quickLookMovie by remember { mutableStateOf<MovieModel?>(null) }
    val lazyListState = rememberLazyListState()

    // The outer Box lets the dialog and the assistant widget draw over the list. Children later in
    // this block are drawn on top of earlier ones.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier       = Modifier.fillMaxSize().background(palette.background),
            state          = lazyListState,
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {

            // Fixed string keys let the list keep each section's state, including the inner rows'
            // scroll positions, when sections before them appear or disappear.
            item(key = "hero") {
                if (isHeroLoading) {
                    HeroSkeleton(Modifier.padding(top = 8.dp))
                } else {
                    // Both handlers read heroMovie as it was when this composition ran, so they
                    // act on the banner currently on screen. Play opens the details screen rather
                    // than starting playback.
                    HeroSection(
                        model      = heroMovie,
                        index      = safeHeroIndex,
                        count      = heroItems.itemCount,
                        onPlay     = { heroMovie?.let { navigateToMovieDetailsScreen(it.id.toString()) } },
                        onAddToFavorite = { heroMovie?.let { movie -> scope.launch { addMovieToFavoriteAction(addMovieToFavoriteUseCase, movie) } } },
                        modifier   = Modifier.padding(top = 8.dp),
                    )
                }
            }

            //  Continue Watching
            if (continueItems.itemCount > 0) {
                // The header and row are emitted only once the source reports at least one item.
                // During the first load this section is absent and does not show skeletons.
                item(key = "continue_header") {
                    SectionHeader(text = stringResource(R.string.continue_watching), modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
                item(key = "continue_row") {
                    LazyRow(
                        contentPadding        = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keys come from the movie id, and keys must be unique within one lazy
                        // layout, so the same id twice in this source would break the row.
                        items(continueItems.itemCount, key = continueItems.itemKey { it.id }) { idx ->
                            val movie = continueItems[idx]
                            if (movie != null) {
                                // Progress is asked from the view model on each composition of the
                                // card, not cached here.
                                val progressMs = vm.getProgressForMovie(movie)
                                // Duration is read from the string extras. A missing or
                                // non-numeric value becomes 0, which turns the progress bar off
                                // below.
                                val durationMs = movie.xFields["duration_ms"]?.toLongOrNull() ?: 0L
                                // For example, progress 1,800,000 ms against a duration of
                                // 7,200,000 ms gives 0.25. Progress beyond the duration clamps to
                                // 1, and a zero duration yields 0 instead of dividing by zero.
                                val fraction   = if (durationMs > 0L) (progressMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                                // Any recorded progress above zero marks the card as watched, even
                                // when the duration is unknown and the fraction is 0.
                                HorizontalMovieCard(
                                    movie           = movie,
                                    isWatched       = progressMs > 0L,
                                    progressFraction = fraction,
                                    onCardClick     = { navigateToMovieDetailsScreen(movie.id.toString()) },
                                    onCardLongClick = { quickLookMovie = movie },
                                )
                            } else {
                                // A null item is a page not loaded yet, so a 110 by 155 dp
                                // placeholder holds its slot.
                                CardSkeleton(110.dp, 155.dp)
                            }
                        }
                    }
                }
            }

            //  Новинки
            if (newItems.itemCount > 0) {
                item(key = "new_header") {
                    SectionHeader(text = stringResource(R.string.novelties), modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
                item(key = "new_row") {
                    // With three fixed rows and two 10 dp gaps, the 545 dp height leaves (545 -
                    // 20) / 3 = 175 dp for each row.
                    LazyHorizontalGrid(
                        rows                  = GridCells.Fixed(3),
                        modifier              = Modifier.height(545.dp),
                        contentPadding        = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement   = Arrangement.spacedBy(10.dp),
                    ) {
                        items(newItems.itemCount, key = newItems.itemKey { "new_${it.id}" }) { idx ->
                            newItems[idx]?.let { movie ->
                                HorizontalMovieCard(
                                    movie           = movie,
                                    onCardClick     = { navigateToMovieDetailsScreen(movie.id.toString()) },
                                    onCardLongClick = { quickLookMovie = movie },
                                )
                            } ?: CardSkeleton(110.dp, 155.dp)
                        }
                    }
                }
            }

            //  Популярное
            if (popularItems.itemCount > 0) {
                item(key = "popular_header") {
                    SectionHeader(text = stringResource(R.string.popular_movie), modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
                item(key = "popular_row") {
                    LazyHorizontalGrid(
                        rows                  = GridCells.Fixed(3),
                        modifier              = Modifier.height(545.dp),
                        contentPadding        = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement   = Arrangement.spacedBy(10.dp),
                    ) {
                        // Same layout as the new-releases grid. Keys carry their own prefix, and
                        // uniqueness is only required inside this one grid.
                        items(popularItems.itemCount, key = popularItems.itemKey { "pop_${it.id}" }) { idx ->
                            popularItems[idx]?.let { movie ->
                                HorizontalMovieCard(
                                    movie           = movie,
                                    onCardClick     = { navigateToMovieDetailsScreen(movie.id.toString()) },
                                    onCardLongClick = { quickLookMovie = movie },
                                )
                            } ?: CardSkeleton(110.dp, 155.dp)
                        }
                    }
                }
            }

            //  Популярные новинки - TMDB
            if (tmdbTrending.isNotEmpty()) {
                // This header is a literal string rather than a string resource, unlike the
                // sections above.
                item(key = "tmdb_header") {
                    SectionHeader(text = "Популярные новинки", modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
                item(key = "tmdb_row") {
                    LazyHorizontalGrid(
                        rows                  = GridCells.Fixed(3),
                        modifier              = Modifier.height(545.dp),
                        contentPadding        = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement   = Arrangement.spacedBy(10.dp),
                    ) {
                        // The trending list is a plain list with no nulls, so every slot renders a
                        // real card and no skeleton branch is needed.
                        items(tmdbTrending.size, key = { "tmdb_${tmdbTrending[it].id}" }) { idx ->
                            val movie = tmdbTrending[idx]
                            HorizontalMovieCard(
                                movie           = movie,
                                onCardClick     = { navigateToMovieDetailsScreen(movie.id.toString()) },
                                onCardLongClick = { quickLookMovie = movie },
                            )
                        }
                    }
                }
            } else {
                // An empty trending list is treated as still loading: the header stays and the
                // grid fills with placeholders. The loading keys differ from the loaded ones, so
                // the swap counts as new items rather than changed ones.
                item(key = "tmdb_header_loading") {
                    SectionHeader(text = "Популярные новинки", modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
                }
                item(key = "tmdb_row_loading") {
                    LazyHorizontalGrid(
                        rows                  = GridCells.Fixed(3),
                        modifier              = Modifier.height(545.dp),
                        contentPadding        = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalArrangement   = Arrangement.spacedBy(10.dp),
                    ) {
                        // Nine placeholders fill three columns of the three-row grid.
                        items(9, key = { "tmdb_sk_$it" }) {
                            CardSkeleton(110.dp, 155.dp)
                        }
                    }
                }
            }

        }

        // The dialog is composed after the list inside the same Box, so it draws over it. Every
        // action clears quickLookMovie, and that alone closes the dialog.
        quickLookMovie?.let { movie ->
            QuickLookDialog(
                movie       = movie,
                onDismiss   = { quickLookMovie = null },
                onWatch = {
                    quickLookMovie = null
                    navigateToMovieDetailsScreen(movie.id.toString())
                },
                onFavorite = {
                    scope.launch {
                        // The coroutine is launched in the page's scope before the state is
                        // cleared, so closing the dialog does not cancel the favorite call.
                        addQlMovieToFavoriteAction(addMovieToFavoriteUseCase, movie)
                    }
                    quickLookMovie = null
                },
            )
        }

        // Pinned to the bottom-end corner of the outer Box, 16 dp from the end and 80 dp from the
        // bottom, independent of list scrolling.
        Box(
            modifier         = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 80.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The widget's dismissed, minimized and auto-shown state is read from view-model
            // fields, and every callback routes back to a view-model method. That state lives in
            // the view model, not in this composable.
            AiAssistantWidget(
                seriesUpdates = seriesUpdates,
                dismissed     = vm.aiDismissedIds,
                minimized     = vm.aiMinimized,
                hasAutoShown  = vm.aiHasAutoShown,
                onMovieClick  = { movie -> navigateToMovieDetailsScreen(movie.id.toString()) },
                onDismiss     = { id -> vm.aiDismissItem(id) },
                onMinimize    = { vm.aiMinimize() },
                onExpand      = { vm.aiExpand() },
                onMarkShown   = { vm.aiMarkAutoShown() },
            )
        }

    }
}


@Composable
private fun HeroSkeleton(modifier: Modifier = Modifier) {
    // The same 320 dp height as HeroSection keeps the list below from jumping when loading ends.
    Box(modifier = modifier.fillMaxWidth().height(320.dp).background(shimmerBrush()))
}

@Composable
fun CardSkeleton(width: Dp, height: Dp) {
    // Public so other screens can reuse it. The 10 dp rounded clip gives the shimmer the shape of
    // a card.
    Box(modifier = Modifier.width(width).height(height).clip(RoundedCornerShape(10.dp)).background(shimmerBrush()))
}

@Composable
private fun HeroSection(
    model: MovieModel?,
    index: Int = 0,
    count: Int = 1,
    onPlay: () -> Unit,
    onAddToFavorite: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Ken Burns effect: slow zoom and pan of the backdrop
    val kbTransition   = rememberInfiniteTransition(label = "kenburns")
    // Scale runs from 1 to 1.1 over 8 seconds and back, so the image is never drawn smaller than
    // its box.
    val kbScale        by kbTransition.animateFloat(1f,   1.10f, infiniteRepeatable(tween(8000,  easing = LinearEasing), RepeatMode.Reverse), label = "kbScale")
    // Horizontal drift of 18 pixels each way over 11 seconds. Translation in graphicsLayer is in
    // pixels, not dp.
    val kbTranslationX by kbTransition.animateFloat(-18f, 18f,   infiniteRepeatable(tween(11000, easing = LinearEasing), RepeatMode.Reverse), label = "kbTx")
    // Vertical drift over 9 seconds. The three round trips take 16, 22 and 18 seconds, so the
    // combined motion repeats only after their least common multiple, 1584 seconds.
    val kbTranslationY by kbTransition.animateFloat(-10f, 10f,   infiniteRepeatable(tween(9000,  easing = LinearEasing), RepeatMode.Reverse), label = "kbTy")

    // Clipping to a zero-radius shape still clips to the bounds, so the enlarged and shifted image
    // never draws outside the 320 dp banner.
    Box(modifier = modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(0.dp)), contentAlignment = Alignment.TopStart) {
        if (model != null) {
            // The image is drawn first, so the gradient and text stack over it. Crop fills the box
            // and trims whatever overflows.
            AsyncImage(
                model              = posterUrl(model.xFields),
                contentDescription = null,
                modifier           = Modifier.fillMaxSize().graphicsLayer { scaleX = kbScale; scaleY = kbScale; translationX = kbTranslationX; translationY = kbTranslationY },
                contentScale       = ContentScale.Crop,
            )
        }

        // An infinite endY stretches the gradient over the full box height. It fades from light
        // black at the top into the page background at the bottom, so the text stays readable and
        // the banner blends into the list below.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(
            colors = listOf(Color.Black.copy(alpha = 0.15f), palette.background.copy(alpha = 0.6f), palette.background),
            startY = 0f, endY = Float.POSITIVE_INFINITY,
        )))

        if (model != null) {
            Column(modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 16.dp, vertical = 16.dp)) {
                // This label is fixed text and does not depend on the movie's data.
                Text(text = "ФИЛЬМ", color = palette.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Text(text = model.title, color = palette.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 30.sp, modifier = Modifier.padding(top = 4.dp))
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val year   = model.xFields["year"] ?: ""
                    // Takes only the first comma-separated genre, trimmed, so "drama, comedy"
                    // shows as "drama". A missing genre hides the separator and the text.
                    val genre  = model.xFields["genre"]?.split(",")?.firstOrNull()?.trim() ?: ""
                    // A comma decimal is turned into a point before parsing, so "7,8" becomes 7.8.
                    // Any value that does not parse gives null and hides the rating group.
                    val rating = model.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull()
                    if (year.isNotBlank())  Text(year,  color = palette.textSecondary, fontSize = 13.sp)
                    if (genre.isNotBlank()) { Text("·", color = palette.textSecondary, fontSize = 13.sp); Text(genre, color = palette.textSecondary, fontSize = 13.sp) }
                    if (rating != null) {
                        Text("·", color = palette.textSecondary, fontSize = 13.sp)
                        Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(13.dp), tint = palette.ratingGold)
                        // String.format uses the default locale, so the single decimal may appear
                        // with a comma again on devices whose locale uses one.
                        Text(String.format("%.1f", rating), color = palette.ratingGold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Кнопки
                Row(
                    modifier               = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    Button(
                        onClick   = onPlay,
                        modifier  = Modifier.weight(1f, fill = false).height(46.dp),
                        colors    = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = Color.Black),
                        shape     = RoundedCornerShape(12.dp),
                    ) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text(stringResource(R.string.watch), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                    // 46 dp square, matching the height of the play button so both sit on one
                    // line.
                    OutlinedIconButton(
                        onClick  = onAddToFavorite,
                        modifier = Modifier.size(46.dp),
                        colors   = IconButtonDefaults.outlinedIconButtonColors(contentColor = palette.textSecondary),
                        border   = BorderStroke(1.dp, palette.textSecondary.copy(alpha = 0.5f)),
                        shape    = RoundedCornerShape(12.dp),
                    ) { Icon(Icons.Filled.BookmarkBorder, stringResource(R.string.favorites), Modifier.size(18.dp)) }
                }
            }
        }

        // Page indicator, at most 8 dots
        if (count > 1) {
            Row(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 18.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                // The active dot is 18 dp wide and accent-colored. The others are 5 dp wide and
                // dimmed.
                repeat(minOf(count, 8)) { i ->
                    Box(modifier = Modifier.width(if (i == index) 18.dp else 5.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(if (i == index) palette.accent else palette.textSecondary.copy(alpha = 0.45f)))
                }
            }
        }
    }
}

@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    // A shared style for every section title on this page, which also accepts outside text such as
    // the literal trending header.
    Text(text = text, color = palette.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = modifier)
}
