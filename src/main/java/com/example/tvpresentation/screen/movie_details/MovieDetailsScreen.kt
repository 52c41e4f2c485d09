/*
 * Composable that shows one movie's details on TV. It collects ten state flows from
 * MovieDetailsScreenViewModel and renders a poster background, a scrolling column of title,
 * metadata, actions and similar movies, and overlays for rating, recommendations and achievements.
 * Loading runs in two steps: the movieId effect checks login and loads details and favorite state,
 * and once details hold a movie, a second effect loads its rating and recommendations. A lifecycle
 * observer calls onPlayerReturned on every resume, and the play button calls onNavigatedToPlayer
 * before onPlayClick gets the encoded player token.
 */
package com.example.tvpresentation.screen.movie_details

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.material3.Button
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import com.example.domain.model.ResultModel
import com.example.tvpresentation.components.AchievementUnlockOverlay
import com.example.tvpresentation.components.BigMoviePosterBackground
import com.example.tvpresentation.components.MovieCardRich
import com.example.tvpresentation.components.RatingDialog
import com.example.tvpresentation.components.RecommendationsOverlay
import com.example.tvpresentation.palette
import com.example.tvpresentation.screen.main.pages.home.categoryLabel
import com.example.tvpresentation.util.posterUrl
import java.net.URLEncoder
import org.koin.androidx.compose.koinViewModel

object MovieDetailsScreen {
    /**
     * Key for the movie id argument; the composable below receives the id already extracted as
     * movieId.
     */
    const val MOVIE_ID_BUNDLE = "movieId"
}

/**
 * onPlayClick gets the URL-encoded player token, start position, trailer flag, serial flag and the
 * episode and season limits; the view model comes from Koin unless one is passed in.
 */
@Composable
fun MovieDetailsScreen(
    movieId: String?,
    onPlayClick: (playerToken: String, currentPos: Long, isTrailer: Boolean, isSerial: Boolean, maxEpisode: Int, maxSeasons: Int) -> Unit,
    onSimilarMovieClick: (String) -> Unit,
    onBackClick: () -> Unit,
    model: MovieDetailsScreenViewModel = koinViewModel(),
) {
    // Each flow is collected as Compose state, so any new value recomposes the parts that read it.
    val details by model.movieDetails.collectAsState()
    val authState by model.authState.collectAsState()
    val favoriteState by model.favoriteState.collectAsState()
    val savedPosition by model.savedPositionForPlayer.collectAsState()
    val recommendations by model.recommendations.collectAsState()
    val showRecommendations by model.showRecommendations.collectAsState()
    val unlockedAchievements by model.unlockedAchievements.collectAsState()
    val movieRating by model.movieRating.collectAsState()
    val showRatingDialog by model.showRatingDialog.collectAsState()
    val ratingSubmitError by model.ratingSubmitError.collectAsState()

    LaunchedEffect(movieId) {
        // Loaded once per entry: back from the player the loaded movie stays, for onPlayerReturned.
        if (movieId == null || model.movieDetails.value.data != null) return@LaunchedEffect
        model.checkLogin()
        model.loadMovieDetails(movieId)
        model.checkFavorite(movieId)
    }

    val movie = details.data
    // Keyed on the id, not the object, so new values for the same movie don't reload rating and
    // recommendations, while the first load or another movie runs both calls.
    LaunchedEffect(movie?.id) {
        if (movie == null) return@LaunchedEffect
        model.loadMovieRating(movie.id)
        model.loadRecommendations(movie)
    }

    // Back on this screen from the player resumes it: recommendations and achievements follow.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if it changes, the returned disposable removes the old
    // observer and a new one is added.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.onPlayerReturned()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returning this object has Compose call its dispose when the effect leaves, so the
        // observer stops calling the view model once the screen is gone.
        MovieDetailsScreenLifecycleDisposable(lifecycleOwner, observer)
    }

    // While this screen is composed, system back goes to onBackClick.
    BackHandler(onBack = onBackClick)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        // Until details hold a movie, the box shows only an error text or a spinner, and the early
        // return skips the rest.
        if (movie == null) {
            // Both FAILURE and ERROR count as failure; any other status shows the spinner, and a
            // null message falls back to a generic load error text.
            if (details.status == ResultModel.Status.FAILURE || details.status == ResultModel.Status.ERROR) {
                Text(
                    text = details.message ?: "Ошибка загрузки данных",
                    color = palette.textSecondary,
                    modifier = Modifier.align(Alignment.Center)
                )
            } else {
                CircularProgressIndicator(color = palette.chipAccent, modifier = Modifier.align(Alignment.Center))
            }
            return@Box
        }

        // Drawn first so it sits behind the column and the overlays; a missing poster URL becomes
        // an empty string.
        BigMoviePosterBackground(imageUrl = posterUrl(movie.xFields).orEmpty(), color = palette.background)

        // Missing or non-numeric last_season gives 0: not a serial, and maxSeasons is 1. For
        // example, "3" gives isSerial true and maxSeasons 3.
        val lastSeason = movie.xFields["last_season"]?.toIntOrNull() ?: 0
        val isSerial = lastSeason > 0
        val maxSeasons = lastSeason.coerceAtLeast(1)
        // A missing or unparsable last_episode falls back to 999.
        val maxEpisode = movie.xFields["last_episode"]?.toIntOrNull() ?: 999
        val token = model.playerToken
        // Only a data value of true counts as signed in; null or false hides the favorite and
        // rating buttons.
        val isSignedIn = authState.data == true

        TvLazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 48.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item(content = ComposableSingletonsMovieDetailsScreenKt.`lambda$2100133046`)
            item {
                Column(
                    modifier = Modifier.fillMaxWidth(0.6f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(movie.title, color = palette.textPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    // Absent and blank fields are dropped. For example, year "2020" and genres
                    // "драма" with no country or time render as "2020 · драма".
                    val meta = listOfNotNull(
                        movie.xFields["year"],
                        movie.xFields["genres"],
                        movie.xFields["countries"],
                        movie.xFields["time"],
                    ).filter { it.isNotBlank() }
                    if (meta.isNotEmpty()) {
                        Text(meta.joinToString(" · "), color = palette.textSecondary, fontSize = 14.sp)
                    }
                    // Each part appears only when present: the KP rating if it isn't blank, the
                    // average with its count only when count > 0 (avgRating 4.46 with count 12
                    // gives "★ 4.5 (12)" in a locale with a dot decimal), and the user's own score
                    // only when it is above 0.
                    val ratingLine = listOfNotNull(
                        movie.xFields["rating_kp"]?.takeIf { it.isNotBlank() }?.let { "КП $it" },
                        movieRating.takeIf { it.count > 0 }?.let { "★ %.1f (%d)".format(it.avgRating, it.count) },
                        movieRating.takeIf { it.userRating > 0 }?.let { "Ваша оценка: ${it.userRating}" },
                    )
                    if (ratingLine.isNotEmpty()) {
                        Text(ratingLine.joinToString("   "), color = palette.ratingColor, fontSize = 14.sp)
                    }
                    (movie.xFields["short_story"] ?: movie.xFields["description"])?.let {
                        // short_story wins; description is used only when short_story is absent,
                        // not when it is blank, and the text is capped at six lines.
                        Text(it, color = palette.textSecondary, fontSize = 14.sp, maxLines = 6)
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // On click, the view model is told of the navigation and the movie is recorded
                    // as watched before onPlayClick runs; playback starts from savedPosition with
                    // isTrailer false.
                    Button(
                        onClick = {
                            if (token != null) {
                                model.onNavigatedToPlayer()
                                model.addMovieToYouWatch(movie.id.toString())
                                onPlayClick(URLEncoder.encode(token, "UTF-8"), savedPosition, false, isSerial, maxEpisode, maxSeasons)
                            }
                        },
                        enabled = token != null,
                        content = ComposableSingletonsMovieDetailsScreenKt.`lambda$-1224465079`
                    )
                    // Always enabled, but a click does nothing without a token. It starts at 0
                    // with isTrailer true and skips the navigation and watch-list calls.
                    OutlinedButton(
                        onClick = {
                            if (token != null) {
                                onPlayClick(URLEncoder.encode(token, "UTF-8"), 0L, true, isSerial, maxEpisode, maxSeasons)
                            }
                        },
                        content = ComposableSingletonsMovieDetailsScreenKt.`lambda$-23405724`
                    )
                    // The favorite label and its action both read favoriteState; only a data value
                    // of true counts as in favorites, so a click removes it, and any other value
                    // adds it.
                    if (isSignedIn) {
                        val isFavorite = favoriteState.data == true
                        OutlinedButton(onClick = {
                            if (isFavorite) model.deleteFromFavorite(movie.id.toString())
                            else model.addMovieToFavorite(movie.id.toString())
                        }) {
                            Text(if (isFavorite) "В избранном" else "В избранное", fontSize = 14.sp)
                        }
                        OutlinedButton(onClick = { model.showRatingDialog() }) {
                            Text("Оценить", fontSize = 14.sp)
                        }
                    }
                }
            }
            // The similar-movies row is added only when recommendations is non-empty.
            if (recommendations.isNotEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Похожие", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        LazyRow(
                            contentPadding = PaddingValues(bottom = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            items(count = recommendations.size) { index ->
                                val similar = recommendations[index]
                                // The description is the first comma-separated genre, trimmed.
                                // rating_kp has its decimal comma changed to a dot, so "7,8"
                                // becomes 7.8f, and an unparsable rating becomes null.
                                MovieCardRich(
                                    title = similar.title,
                                    posterUrl = posterUrl(similar.xFields),
                                    categoryLabel = categoryLabel(similar.category),
                                    year = similar.xFields["year"],
                                    description = similar.xFields["genres"]?.split(",")?.firstOrNull()?.trim(),
                                    rating = similar.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull(),
                                    modifier = Modifier.width(140.dp),
                                    onClick = { onSimilarMovieClick(similar.id.toString()) }
                                )
                            }
                        }
                    }
                }
            }
        }

        // The dialog starts from the current user rating and shows ratingSubmitError as its
        // comment. Dismissing clears the error before hiding the dialog, and submitting sends the
        // chosen rating with an empty comment.
        if (showRatingDialog) {
            RatingDialog(
                rating = movieRating.userRating,
                comment = ratingSubmitError,
                onDismiss = {
                    model.clearRatingSubmitError()
                    model.hideRatingDialog()
                },
                onSubmit = { rating -> model.submitRating(movie.id, rating, "") }
            )
        }

        // Picking a movie dismisses the overlay first and then navigates; dismissing alone keeps
        // the user on this screen.
        if (showRecommendations) {
            RecommendationsOverlay(
                recommendations = recommendations,
                onMovieClick = { id ->
                    model.dismissRecommendations()
                    onSimilarMovieClick(id)
                },
                onDismiss = { model.dismissRecommendations() }
            )
        }

        // Composed on every pass with the current list, unlike the two overlays above, which a
        // flag gates.
        AchievementUnlockOverlay(
            achievements = unlockedAchievements,
            onDismiss = { model.dismissAchievementOverlay() }
        )
    }
}
