/*
 * Renders one favorites grid cell as a movie card inside a swipe box that accepts only
 * end-to-start swipes. After such a swipe it waits 250 ms, then asks the view model to delete that
 * favorite by its id string. Most card fields come from the model's xFields map. A season tag is
 * built only when the first category is in a fixed set. Tapping the card passes the same id string
 * to onNavigateToDetails.
 */
package com.example.phonepresentation.obsidian.screen.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.domain.model.MovieModel
import com.example.phonepresentation.components.MovieCardRich
import com.example.phonepresentation.screen.main.pages.favorite.FavoritePageViewModel
import com.example.phonepresentation.util.posterUrl
import kotlinx.coroutines.delay

internal class NewFavoritesItemContent(
    val items: List<Any>,
    val vm: FavoritePageViewModel,
    val onNavigateToDetails: (String) -> Unit
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        // The as cast throws if the entry at this index is not a MovieModel.
        val m = items[index] as MovieModel

        // Keyed on m.id, so a different movie reaching this slot starts with a fresh flag, and one
        // movie cannot trigger its deletion twice.
        var deleteTriggered by remember(m.id) { mutableStateOf(false) }
        // Only EndToStart is accepted as a new value, which matches disabling start-to-end
        // dismissal below.
        val box =
            rememberSwipeToDismissBoxState(confirmValueChange = { it == SwipeToDismissBoxValue.EndToStart })

        // Restarts whenever the box's current value changes, cancelling any run still in progress.
        LaunchedEffect(box.currentValue) {
            if (!deleteTriggered && box.currentValue == SwipeToDismissBoxValue.EndToStart) {
                deleteTriggered = true
                // If currentValue changes during this wait, the effect is cancelled before
                // deleting. deleteTriggered stays true, so a later run for this movie also skips
                // the delete.
                delay(250)
                vm.deleteFromFavorite(m.id.toString())
            }
        }

        SwipeToDismissBox(
            state = box,
            backgroundContent = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.errorContainer)
                )
            },
            enableDismissFromStartToEnd = false,
            enableDismissFromEndToStart = true,
        ) {
            val firstCategory = m.category.getOrNull(0)
            // categories whose cards show a season count
            var seasonCategories = listOf(29,28,31,32)

            val categoryText = categoryLabel(m)

            // An empty category list gives a null firstCategory, which is not in the list, so no
            // tag is shown.
            val subtitle = if (firstCategory in seasonCategories) {
                val lastSeason = m.xFields["last_season"]?.takeIf { it.isNotBlank() }
                // A blank or missing value gives no tag, and a non-numeric value is shown
                // unchanged after Сезонов.
                lastSeason?.let { s ->
                    s.toIntOrNull()?.let { n ->
                        val words = when {
                            // Russian plural choice: 11–14 override the last digit, so 1 and 21
                            // give Сезон, 3 gives Сезона, and 5, 12 and 112 give Сезонов.
                            n % 100 in 11..14 -> "Сезонов"
                            n % 10 == 1 -> "Сезон"
                            n % 10 in 2..4 -> "Сезона"
                            else -> "Сезонов"
                        }
                        "$words: $n"
                    } ?: "Сезонов: $s"
                }
            } else {
                null
            }

            val title = m.title
            val url = posterUrl(m.xFields)
            // Blank strings become null here and for genres and quality, so the card gets no empty
            // text.
            val year = m.xFields["year"]?.takeIf { it.isNotBlank() }
            val genres = m.xFields["genres"]?.takeIf { it.isNotBlank() }
            // A comma decimal such as 7,5 becomes 7.5, and any unparseable value gives a null
            // rating.
            val rating = m.xFields["rating_kp"]?.replace(',', '.')?.toFloatOrNull()
            val quality = m.xFields["quality"]?.takeIf { it.isNotBlank() }
            // Year fills the subtitle slot, genres the description, quality the badge, and the
            // season text the tag.
            MovieCardRich(
                title = title,
                posterUrl = url,
                categoryLabel = categoryText,
                subtitle = year,
                description = genres,
                rating = rating,
                badge = quality,
                tag = subtitle,
                modifier = Modifier
                    .fillMaxWidth(),
                onClick = { onNavigateToDetails(m.id.toString()) }
            )
        }
    }
}
