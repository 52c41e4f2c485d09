/*
 * Renders a single movie's details screen from the flows of MovieDetailsScreenViewModel. Loading
 * starts once per entry. A lifecycle observer notifies the view model on every resume, and
 * recommendations load whenever a new movie id arrives. The body shows either a loading or error
 * state, or a lazy list with the poster, actions, rating, reviews and similar movies. Above the
 * list sit a rating sheet, an achievement overlay and a recommendations overlay. Navigation is
 * left to the callbacks, and user actions call view-model methods that update these same flows.
 */
package com.example.phonepresentation.screen.movie_details

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.domain.model.ResultModel
import com.example.phonepresentation.components.AchievementUnlockOverlay
import com.example.phonepresentation.components.BigMoviePosterBackground
import com.example.phonepresentation.components.MovieCard
import com.example.phonepresentation.components.RecommendationsOverlay
import com.example.phonepresentation.obsidian.screen.favorites.categoryLabel
import com.example.phonepresentation.palette
import com.example.phonepresentation.screen.movie_details.components.RatingBottomSheet
import com.example.phonepresentation.util.posterUrl
import org.koin.androidx.compose.koinViewModel

/**
 * Holds a constant under the same name as the composable, so it can be referenced as
 * MovieDetailsScreen.MOVIE_ID_BUNDLE.
 */
object MovieDetailsScreen {
    const val MOVIE_ID_BUNDLE = "movieId"
}

/** Карточка фильма: просмотр, трейлер, избранное, оценка и отзывы, совместный просмотр, похожие. */
@Composable
fun MovieDetailsScreen(
    movieId: String?,
    onPlay: (playerToken: String, savedPositionMs: Long, isTrailer: Boolean) -> Unit,
    onBack: () -> Unit,
    onMovieClick: (String) -> Unit,
    onWatchTogether: (movieId: Long, title: String, poster: String) -> Unit,
    roomCode: String?,
    model: MovieDetailsScreenViewModel = koinViewModel(),
) {
    // Kept here because the Toast is shown from inside a LaunchedEffect, where the composition
    // local cannot be read.
    val context = LocalContext.current
    val details by model.movieDetails.collectAsState()
    val authState by model.authState.collectAsState()
    val favoriteState by model.favoriteState.collectAsState()
    val savedPosition by model.savedPositionForPlayer.collectAsState()
    val rating by model.movieRating.collectAsState()
    val comments by model.comments.collectAsState()
    val recommendations by model.recommendations.collectAsState()
    val showRecommendations by model.showRecommendations.collectAsState()
    val unlocked by model.unlockedAchievements.collectAsState()
    val showRatingSheet by model.showRatingSheet.collectAsState()
    val ratingError by model.ratingSubmitError.collectAsState()
    val ratingSaved by model.ratingSubmitSuccess.collectAsState()

    // A null movieId loads nothing, so details keeps its initial status and the screen stays on
    // the spinner branch.
    LaunchedEffect(movieId) {
        val id = movieId ?: return@LaunchedEffect
        // Loaded once per entry: back from the player the loaded movie stays, for onPlayerReturned.
        if (model.movieDetails.value.data != null) return@LaunchedEffect
        model.loadMovieDetails(id)
        model.checkLogin()
        model.checkFavorite(id)
        // The rating call needs a numeric id; e.g. "42" loads rating 42, while a non-numeric id
        // skips the rating and keeps the other loads.
        id.toLongOrNull()?.let { model.loadMovieRating(it) }
    }

    // Back from the player this entry resumes again: the view model then shows its overlays.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is removed through LifecycleObserverDisposable when the owner changes or the
    // screen leaves composition. An observer added while the owner is already resumed also
    // receives ON_RESUME, so onPlayerReturned runs on the first entry too.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.onPlayerReturned()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    val movie = details.data
    // Keyed on the id rather than on details, so repeated emissions for the same movie do not
    // reload recommendations.
    LaunchedEffect(movie?.id) {
        movie?.let { model.loadRecommendations(it) }
    }
    // Resetting the flag to false lets the next save change the key to true again and show the
    // toast once more.
    LaunchedEffect(ratingSaved) {
        if (ratingSaved) {
            Toast.makeText(context, "Оценка сохранена", Toast.LENGTH_SHORT).show()
            model.resetRatingSubmitSuccess()
        }
    }

    // Loading, none, failure or a false value all count as logged out, which hides the favorite
    // and rating buttons.
    val isLoggedIn = authState.status == ResultModel.Status.SUCCESS && authState.data == true
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        // Failure and error statuses show the message or a fallback text; any other status shows
        // the spinner. The back link is drawn in both cases. return@Box skips the list and every
        // overlay below.
        if (movie == null) {
            when (details.status) {
                ResultModel.Status.FAILURE, ResultModel.Status.ERROR ->
                    Text(
                        details.message ?: "Не удалось загрузить фильм.",
                        color = palette.textSecondary,
                        modifier = Modifier.align(Alignment.Center).padding(24.dp)
                    )
                else -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = palette.chipAccent
                )
            }
            Text(
                "← Назад",
                color = palette.textSecondary,
                modifier = Modifier.padding(16.dp).clickable { onBack() }
            )
            return@Box
        }
        val poster = posterUrl(movie.xFields)
        // Play and trailer stay disabled while the token is null; the return@ guards inside
        // onClick cover the same case.
        val token = model.playerToken
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                Box {
                    BigMoviePosterBackground(imageUrl = poster ?: "", color = palette.background)
                    Text(
                        "← Назад",
                        color = palette.textPrimary,
                        modifier = Modifier.padding(16.dp).clickable { onBack() }
                    )
                }
            }
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Text(movie.title, color = palette.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // Missing or blank fields are dropped before joining, e.g. year "2020", blank
                    // genres and countries "US" → "2020 · US".
                    val meta = listOf("year", "genres", "countries", "time")
                        .mapNotNull { key -> movie.xFields[key]?.takeIf { it.isNotBlank() } }
                        .joinToString(" · ")
                    Text(meta, color = palette.textSecondary, fontSize = 13.sp)
                    if (roomCode != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Комната $roomCode",
                            color = palette.chipAccent,
                            modifier = Modifier
                                .background(palette.chipBg, RoundedCornerShape(8.dp))
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The view model is told about navigation and the movie is recorded as
                        // watched before onPlay starts playback at savedPosition. A position above
                        // 0 switches the label to continue.
                        Button(
                            onClick = {
                                model.onNavigatedToPlayer()
                                model.addMovieToYouWatch(movie.id.toString())
                                onPlay(token ?: return@Button, savedPosition, false)
                            },
                            enabled = token != null,
                            colors = ButtonDefaults.buttonColors(containerColor = palette.chipAccent)
                        ) { Text(if (savedPosition > 0L) "Продолжить" else "Смотреть") }
                        // The trailer always starts at 0 with isTrailer true and does not add the
                        // movie to the watched list.
                        OutlinedButton(
                            onClick = { onPlay(token ?: return@OutlinedButton, 0L, true) },
                            enabled = token != null
                        ) { Text("Трейлер") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (isLoggedIn) {
                            // A null or loading favorite state counts as not favorite, so the
                            // button adds rather than deletes.
                            val isFavorite = favoriteState.data == true
                            OutlinedButton(onClick = {
                                if (isFavorite) model.deleteFromFavorite(movie.id.toString())
                                else model.addMovieToFavorite(movie.id.toString())
                            }) { Text(if (isFavorite) "В избранном" else "В избранное") }
                        }
                        OutlinedButton(onClick = {
                            onWatchTogether(movie.id, movie.title, poster ?: "")
                        }) { Text("Смотреть вместе") }
                    }
                    movie.xFields["description"]?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(it, color = palette.textPrimary, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no ratings the count check shows the placeholder; otherwise the
                        // average is printed with one decimal place next to the count.
                        Text(
                            if (rating.count > 0) "Рейтинг %.1f (%d)".format(rating.avgRating, rating.count)
                            else "Оценок пока нет",
                            color = palette.ratingColor,
                            modifier = Modifier.weight(1f)
                        )
                        if (isLoggedIn) {
                            OutlinedButton(onClick = { model.showRatingSheet() }) {
                                // A userRating of 0 means the user has not rated yet; any positive
                                // value is shown as their current rating.
                                Text(if (rating.userRating > 0) "Ваша оценка: ${rating.userRating}" else "Оценить")
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("Отзывы (${comments.size})", color = palette.textPrimary, fontWeight = FontWeight.Bold)
                }
            }
            // Each review is its own lazy item; the review text is hidden when blank, leaving only
            // the name and score.
            items(comments) { comment ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .background(palette.backgroundCard, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    Text("${comment.userName} · ${comment.rating}/10", color = palette.chipAccent, fontSize = 13.sp)
                    if (comment.review.isNotBlank()) {
                        Text(comment.review, color = palette.textPrimary, fontSize = 14.sp)
                    }
                }
            }
            // The "similar" section is omitted entirely when the list is empty.
            if (recommendations.isNotEmpty()) {
                item {
                    Text(
                        "Похожие",
                        color = palette.textPrimary,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(16.dp)
                    )
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        items(recommendations) { similar ->
                            MovieCard(
                                title = similar.title,
                                posterUrl = posterUrl(similar.xFields),
                                category = categoryLabel(similar),
                                shortInfo = similar.xFields["year"] ?: "",
                                onClick = { onMovieClick(similar.id.toString()) }
                            )
                        }
                    }
                }
            }
        }

        // movie is non-null here because the null case returned earlier, so submitRating can use
        // movie.id directly.
        if (showRatingSheet) {
            RatingBottomSheet(
                initialRating = rating.userRating,
                initialReview = rating.userReview,
                error = ratingError,
                onSubmit = { value, review -> model.submitRating(movie.id, value, review) },
                onDismiss = {
                    model.clearRatingSubmitError()
                    model.hideRatingSheet()
                }
            )
        }
        // Always composed; it is given the current unlocked list, which may be empty.
        AchievementUnlockOverlay(achievements = unlocked, onDismiss = { model.dismissAchievementOverlay() })
        // The recommendations overlay waits until no achievements remain, so both overlays never
        // show at once and achievements come first.
        if (showRecommendations && unlocked.isEmpty()) {
            RecommendationsOverlay(
                recommendations = recommendations,
                onMovieClick = { id ->
                    model.dismissRecommendations()
                    onMovieClick(id)
                },
                onDismiss = { model.dismissRecommendations() }
            )
        }
    }
}
