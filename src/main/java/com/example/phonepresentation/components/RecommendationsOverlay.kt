/*
 * Shows related movies in a modal bottom sheet as a horizontally scrolling row of cards, or shows
 * nothing when the list is empty. Each card's text and poster come from the movie's xFields and
 * category label, and a tap passes the movie id as a string to onMovieClick. Dismissing the sheet
 * calls onDismiss.
 */
package com.example.phonepresentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.domain.model.MovieModel
import com.example.phonepresentation.obsidian.screen.favorites.categoryLabel
import com.example.phonepresentation.util.posterUrl

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecommendationsOverlay(
    recommendations: List<MovieModel>,
    onMovieClick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // An empty list shows no sheet at all, and onDismiss is not called in that case.
    if (recommendations.isEmpty()) return

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(
                "Похожее",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))

            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                items(recommendations) { movie ->
                    val title = movie.title
                    val poster = posterUrl(movie.xFields)
                    // The category is named as on the favourites page.
                    val category = categoryLabel(movie)
                    // Year and first genre, joined by a middle dot
                    val subtitle = buildList {
                        // The year is added only when the key is present and not blank.
                        movie.xFields["year"]?.takeIf { it.isNotBlank() }?.let { add(it) }
                        // Only the first comma-separated genre is used, trimmed. For example, year
                        // "2010" and genres "Drama, Comedy" give "2010 · Drama". With both
                        // missing, the subtitle is an empty string.
                        movie.xFields["genres"]?.split(",")?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let { add(it) }
                    }.joinToString(" · ")

                    // The click lambda is remembered with onMovieClick and movie as keys, so each
                    // card keeps the same lambda across recompositions until one of them changes.
                    MovieCard(
                        title = title,
                        posterUrl = poster,
                        category = category,
                        shortInfo = subtitle,
                        onClick = remember(onMovieClick, movie) { { onMovieClick(movie.id.toString()) } }
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
