/*
 * Shows a dimmed full-screen overlay with a bottom panel that lists recommended movies as a
 * horizontal row of cards. Each card is built from a MovieModel's xFields map, which supplies the
 * poster, year, first genre and rating. Clicks go up through two callbacks: tapping a card passes
 * the movie id as a string to onMovieClick, while the back key or a tap on the dimmed background
 * calls onDismiss. Nothing is drawn when the list is empty.
 */
package com.example.tvpresentation.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.example.domain.model.MovieModel
import com.example.tvpresentation.screen.main.pages.home.categoryLabel
import com.example.tvpresentation.util.posterUrl

@Composable
fun RecommendationsOverlay(
    recommendations: List<MovieModel>,
    onMovieClick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // With an empty list nothing is composed, so no back handler is registered and the back key is
    // left to other handlers.
    if (recommendations.isEmpty()) return

    // While the overlay is composed, back presses are consumed here and sent to onDismiss. The
    // handler stays active until the caller stops composing this overlay.
    BackHandler(onBack = onDismiss)

    // Затемнённый фон (полупрозрачный чёрный)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.75f))
            .clickable(onClick = onDismiss), // клик по фону закрывает оверлей
        contentAlignment = Alignment.BottomCenter
    ) {
        // Панель с заголовком и списком карточек
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF1A1A1A), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .clickable(enabled = false, onClick = {})
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            Text(
                text = "Похожее",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            LazyRow(
                contentPadding = PaddingValues(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items have no key, so the row identifies cards by their position, and each index
                // reads its movie straight from the list.
                items(
                    count = recommendations.size,
                    key = null,
                    contentType = { null }
                ) { index ->
                    val movie = recommendations[index]
                    val title = movie.title
                    val imageUrl = posterUrl(movie.xFields)
                    // Category is labelled as on the home page, while year, genre and rating stay
                    // null when absent or not strings.
                    val category = categoryLabel(movie.category)
                    // The year goes to the card as the raw string from xFields, without parsing or
                    // validation.
                    val year = movie.xFields["year"]
                    // For example, "Drama, Comedy" yields "Drama", and a value without commas is
                    // used whole after trimming.
                    val genreRaw = movie.xFields["genres"]
                    // Берём только первый жанр из списка через запятую
                    val genre = genreRaw?.split(",")?.firstOrNull()?.trim()
                    // A value like "7.8" or "7,8" gives 7.8f; a non-numeric one gives null.
                    val rating = movie.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull()

                    // Every card has a fixed width of 140 dp. The click converts the movie id to a
                    // string, so an id of 42 is passed on as "42".
                    MovieCardRich(
                        title = title,
                        posterUrl = imageUrl,
                        categoryLabel = category,
                        year = year,
                        description = genre,
                        rating = rating,
                        modifier = Modifier.width(140.dp),
                        onClick = { onMovieClick(movie.id.toString()) }
                    )
                }
            }
        }
    }
}
