/*
 * Renders the home tab by pulling a HomeViewModel from Koin and choosing a body from its collected
 * HomeState: nothing, a loading device status, or a scrolling content list. Movie clicks in the
 * list go back to the view model as HomeIntent.OpenMovieDetail. The page switches to the detail
 * screen only when a NavigateToMovieDetail effect arrives, so the view model sits between the
 * click and the navigation. Each synced-movie row carries its own Boolean state, which the row
 * click sets and the close button clears. Error text from the view model floats over whichever
 * body is shown.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.domain.model.MovieModel
import com.example.phonepresentation.palette
import com.example.phonepresentation.util.posterUrl

import org.koin.androidx.compose.koinViewModel

// Hides the synced-movie row.
private fun onCloseClick(state: MutableState<Boolean>) {
    state.value = false
}

// Opens the synced movie and marks the row state.
private fun onMovieItemClick(
    function: (MovieModel) -> Unit,
    model: MovieModel,
    state: MutableState<Boolean>,
) {
    // The callback runs before the flag is written, so if it throws, the flag keeps its old value.
    function(model)
    state.value = true
}

@Preview(widthDp = 411, heightDp = 891)
@Composable
internal fun HomePage() {
    // This is a local navigation flag: true replaces the home body with the detail screen. It
    // lives only in this composition, not in the view model, so it resets when HomePage leaves
    // composition.
    val movieDetail = remember {
        mutableStateOf(false)
    }

    val viewModel: HomeViewModel = koinViewModel()

    val state = viewModel.stateFlow.collectAsState()

    // Holds the movie from the latest navigation effect. Closing the detail screen clears only
    // movieDetail, so this keeps the previous movie until the next effect replaces it.
    val movie = remember {
        mutableStateOf<MovieModel?>(null)
    }

    // Keyed on Unit, so one collector starts when HomePage enters composition and is cancelled
    // when it leaves; recompositions do not resubscribe. ShowError and any other effect are
    // ignored here, and the visible error text comes from pendingError below.
    LaunchedEffect(Unit) {
        viewModel.getEffect()
            .collect { effect ->
                when (effect) {
                    is HomeEffect.NavigateToMovieDetail -> {
                        // Both values are written together, but the body checks both, so a null
                        // movie would keep the home body showing even with the flag set.
                        movieDetail.value = true
                        movie.value = effect.movieModel
                    }

                    is HomeEffect.ShowError -> {}
                    else -> {}
                }
            }
    }

    // The content is pinned vertically centered while the detail screen is shown and top-aligned
    // otherwise.
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.backgroundPrimary),
        contentAlignment = if (movieDetail.value) Alignment.CenterStart else Alignment.TopStart
    ) {
        if (movieDetail.value && movie.value != null) {
            MovieDetailScreen(movie.value, closeMovieScreen = {
                movieDetail.value = false
            })
        } else {
            // Idle composes nothing. Loading reuses the idle device status with its loading flag
            // on. Content builds the list and routes each movie click into the view model as an
            // intent.
            when (val value = state.value) {
                is HomeState.Idle -> {}
                is HomeState.Loading -> IdleDeviceStatus(movieLibraryLoading = true)
                is HomeState.Content -> HomeContentBody(
                    content = value,
                    onMovieClick = { movieModel ->
                        viewModel.handleIntent(
                            HomeIntent.OpenMovieDetail(
                                movieModel
                            )
                        )
                    },
                )
            }
        }

        // Ошибка интентов показывается поверх любого состояния.
        val anyError = viewModel.pendingError.collectAsState(initial = null)
        // It is composed after the body inside the same Box, so it draws above the detail screen
        // or the list. It is aligned to the bottom center, and its appearance and removal are
        // faded.
        AnimatedVisibility(
            visible = anyError.value != null,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            // The content lambda reads the nullable state directly, so the let skips the Text
            // whenever no error is pending.
            anyError.value?.let { text ->
                Text(
                    text = text,
                    color = palette.dangerRed,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .padding(12.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.backgroundCard)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HomeContentBody(
    content: HomeState.Content,
    onMovieClick: (MovieModel) -> Unit,
) {
    LazyColumn {
        item {
            // The device status decides the whole first row. A usable device gets the connected
            // header plus the up-screen strip, and any other status falls back to the idle status
            // block.
            if (content.device.status.isUsable) {
                // A null MAC address shows the dash placeholder instead. epgData and title are
                // passed empty, and isAvailable is fixed to true in this branch.
                ConnectedDeviceStatus(
                    deviceName = {
                        SelectedDeviceStatusBar(
                            content.device,
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .padding(top = 2.dp, bottom = 12.dp)
                        )
                    },
                    macAddress = content.device.macAddress ?: "------",
                    epgData = "",
                    title = "",
                    isAvailable = true
                )
                // The handler is a no-op, so taps on up-screen movies trigger nothing from this
                // page; isTablet is fixed to false.
                MovieUpScreenBlock(
                    movies = content.tvUps,
                    handleUpScreenMovie = {},
                    isTablet = false
                )
            } else {
                IdleDeviceStatus(movieLibraryLoading = content.movieLibraryLoading)
            }
        }
        // The header and the rows are added only when the list is non-empty, so an empty list
        // leaves no orphan header.
        if (content.syncedMovies.isNotEmpty()) {
            item {
                SectionHeader(
                    "СИНХРОНИЗИРОВАНО",
                    "последний просмотр на устройствах",
                    Modifier.padding(4.dp, 6.dp, 4.dp, 8.dp)
                )
            }
            // Each synced movie becomes its own lazy item without an explicit key, so items are
            // identified by position.
            content.syncedMovies.forEach { movie ->
                item {
                    // The row state is remembered per item and keyed on the movie, so a different
                    // movie at the same position starts fresh from the device's current usability.
                    SyncedMovieItem(
                        onMovieClick,
                        movie,
                        remember(movie) { mutableStateOf(content.device.status.isUsable) }
                    )
                }
            }
        }
        if (content.favoriteMovies.isNotEmpty()) {
            item {
                // The subtitle is the raw list size followed by a fixed word; for example, three
                // favorites give "3 фильмов".
                SectionHeader(
                    "ИЗБРАННОЕ",
                    "${content.favoriteMovies.size} фильмов",
                    Modifier.padding(4.dp, 6.dp, 4.dp, 8.dp)
                )
            }
            item {
                // All favorite cards share one lazy item, so the FlowRow wraps them into rows with
                // 6dp gaps but composes every card whenever that item is visible.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The card displays movie.currentState(), while the click hands the original
                    // movie object to the callback.
                    content.favoriteMovies.forEach { movie ->
                        FavoriteCard(
                            movieModel = movie.currentState(),
                            onClick = { onMovieClick(movie) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * This is one tappable synced-movie row: poster, sync label and title, a non-clickable
 * "Продолжить" chip, and a close button.
 */
@Composable
private fun LazyItemScope.SyncedMovieItem(
    function: (MovieModel) -> Unit,
    model: MovieModel,
    state: MutableState<Boolean>
) {
    // Modifier order matters here. The clip comes before the background, border and clickable, so
    // the ripple and fill follow the rounded shape. The inner padding comes after clickable, so
    // the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(palette.elevatedSurface)
            .border(1.dp, palette.chipAccent.copy(alpha = 0.22f), RoundedCornerShape(14.dp))
            .clickable {
                // A tap anywhere on the row except the close button, including the chip, invokes
                // the movie callback and then sets the row state to true.
                onMovieItemClick(function, model, state)
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The poster is a fixed 34×50dp box, with the image cropped to fill it.
        AsyncImage(
            posterUrl(model.xFields),
            contentDescription = null,
            modifier = Modifier
                .width(34.dp)
                .height(50.dp)
                .clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop
        )
        // The weight gives this column all the width left after the poster, chip and close button.
        // The title therefore ellipsizes instead of pushing those elements out.
        Column(
            Modifier.weight(1f)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(palette.chipAccent)
                )
                // This label uses no ellipsis, so on narrow widths it is cut off at the column
                // edge.
                Text(
                    "Синхронизировано с другого устройства",
                    color = palette.textSecondary,
                    fontSize = 11.sp,
                    softWrap = false,
                    maxLines = 1
                )
            }
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                model.title,
                color = palette.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(palette.chipAccent.copy(alpha = 0.14f))
                .border(1.dp, palette.chipAccent.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                "Продолжить",
                color = palette.chipAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The close button's own clickable consumes its tap, so pressing it sets the row state to
        // false without also firing the row's movie callback.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(palette.backgroundCard)
                .clickable { onCloseClick(state) },
            contentAlignment = Alignment.Center
        ) {
            Text("×", color = palette.textSecondary, fontSize = 14.sp, lineHeight = 14.sp)
        }
    }
}
