/*
 * Two poster cards for movie lists, both loading the poster from `posterUrl(movie.xFields)` with
 * Coil's `AsyncImage`, cropped to fill its box. `HorizontalMovieCard` has a fixed size and puts
 * the title under the poster. `MovieCard` takes its size from the caller's modifier and lays the
 * title over the poster. Both clip to the shared `posterShape` before `combinedClickable`, so tap
 * and long-press feedback stays inside the rounded corners. The cards keep no state; every action
 * goes out through the click callbacks.
 */
package com.example.phonepresentation.obsidian.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.domain.model.MovieModel
import com.example.phonepresentation.obsidian.palette.palette
import com.example.phonepresentation.util.posterUrl

/**
 * Used both for the image box and for the clickable container, so the poster and the press ripple
 * share the same 10 dp corners.
 */
private val posterShape = RoundedCornerShape(10.dp)

/**
 * Poster card of the horizontal rows: 110 dp wide with a 155 dp poster (the size of the rows'
 * skeletons) and the title under it. A watched movie shows its progress along the poster's bottom
 * edge. Long-press opens the quick look.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HorizontalMovieCard(
    movie: MovieModel,
    isWatched: Boolean = false,
    progressFraction: Float = 0f,
    onCardClick: () -> Unit,
    onCardLongClick: () -> Unit = {},
) {
    // Clipping the whole column ahead of `combinedClickable` keeps the press ripple rounded over
    // both the poster and the title strip.
    Column(
        modifier = Modifier
            .width(110.dp)
            .clip(posterShape)
            .combinedClickable(onClick = onCardClick, onLongClick = onCardLongClick),
    ) {
        // The surface colour fills the 110×155 box until Coil draws the image, and stays if
        // loading fails, so the card keeps its size either way.
        Box(modifier = Modifier.size(110.dp, 155.dp).clip(posterShape).background(palette.surface)) {
            AsyncImage(
                model = posterUrl(movie.xFields),
                contentDescription = movie.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Both conditions must hold. For example, `isWatched = true` with a fraction of 0
            // draws nothing, while 0.4 fills 40% of the poster's width along its bottom edge.
            if (isWatched && progressFraction > 0f) {
                // Inside the `Box`, `align(BottomCenter)` lays the 3 dp bar over the image rather
                // than below it. The lambda form of `progress` reads the value when the bar is
                // drawn.
                LinearProgressIndicator(
                    progress = { progressFraction },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
                    color = palette.accent,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            }
        }
        // A single ellipsised line gives every card in a row the same height, whatever the title's
        // length.
        Text(
            text = movie.title,
            modifier = Modifier.padding(top = 4.dp),
            color = palette.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Catalog grid cell: the poster fills the caller's cell, the title and year sit on a dark fade at
 * its bottom. Tap opens the movie, long-press its quick look.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MovieCard(
    film: MovieModel,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onDetailsClick: () -> Unit,
) {
    // The caller's modifier comes first, so its size or aspect ratio defines the cell. Clip,
    // background and click handling then apply to that size.
    Box(
        modifier = modifier
            .clip(posterShape)
            .background(palette.surface)
            .combinedClickable(onClick = onClick, onLongClick = onDetailsClick),
    ) {
        AsyncImage(
            model = posterUrl(film.xFields),
            contentDescription = film.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The gradient runs from transparent to 90% of the background colour, so the text stays
        // readable on light posters. The column is only as tall as its text plus 6 dp padding.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, palette.background.copy(alpha = 0.9f))))
                .padding(horizontal = 6.dp, vertical = 6.dp),
        ) {
            Text(
                text = film.title,
                color = palette.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The year comes from the `xFields` map. A missing key or a blank value such as `""`
            // skips the line, leaving only the title on the fade.
            film.xFields["year"]?.takeIf { it.isNotBlank() }?.let { year ->
                Text(text = year, color = palette.textSecondary, fontSize = 10.sp, maxLines = 1)
            }
        }
    }
}
