/*
 * Renders one favourite-movie cell of a lazy grid, looked up by index, inside a swipe box that
 * accepts only right-to-left swipes. When the box settles at EndToStart, a launched effect marks
 * the item once, waits 250 ms and asks the view model to delete it by its id string. The card
 * shows a category label, year, genres, a parsed rating, a quality badge and, for some categories,
 * a season count. Tapping the card passes the same id string to the navigation callback.
 */
package com.example.phonepresentation.screen.main.pages.favorite

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.domain.model.MovieModel
import com.example.phonepresentation.components.MovieCardRich
import com.example.phonepresentation.util.posterUrl

class FavoriteGridItem(
    private val items: List<MovieModel>,
    private val vm: FavoritePageViewModel,
    private val onNavigateToDetails: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
            // The index must fall inside items, so the grid has to be built over this same list or
            // the access throws.
            val item = items[index]
            // Свайп — каждая строка грида независимо ловит жесты;
            // свайп справа налево удаляет элемент из избранного.
            var deleteTriggered by remember(item.id) { mutableStateOf(false) }
            // The box may settle only at EndToStart; any other target value is refused.
            val dismissState = androidx.compose.material3.rememberSwipeToDismissBoxState(
                confirmValueChange = { value ->
                    value == androidx.compose.material3.SwipeToDismissBoxValue.EndToStart
                }
            )

            // Keyed on currentValue, so the effect restarts every time the settled value changes.
            LaunchedEffect(dismissState.currentValue) {
                // The flag is remembered per item.id, so a rerun for the same item never sends a
                // second delete.
                if (!deleteTriggered && dismissState.currentValue ==
                    androidx.compose.material3.SwipeToDismissBoxValue.EndToStart
                ) {
                    deleteTriggered = true
                    // The delete goes out 250 ms after the swipe settles; if the cell leaves
                    // composition first, the effect is cancelled and nothing is deleted.
                    kotlinx.coroutines.delay(250)
                    vm.deleteFromFavorite(item.id.toString())
                }
            }

            androidx.compose.material3.SwipeToDismissBox(
                state = dismissState,
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true,
                backgroundContent = {},
            ) {
                // An empty category list gives null, which skips the season branch.
                val mainCategory = item.category.getOrNull(0)
                val secondaryLabel = categoryLabel(item)
                // Для категорий 29, 28, 31, 32 показываем кол-во сезонов
                // из поля `last_season`.
                val seasonsText = if (mainCategory in setOf(29, 28, 31, 32)) {
                    // A missing or blank last_season gives no tag.
                    item.xFields["last_season"]?.takeIf { it.isNotBlank() }?.let { raw ->
                        val n = raw.toIntOrNull()
                        // A non-numeric value is shown as is, after the word "Сезонов".
                        if (n != null) {
                            val word = when {
                                // 11..14 is checked first so 11 gets "Сезонов", not "Сезон"; for
                                // example 21 gives "Сезон", 23 gives "Сезона" and 5 gives
                                // "Сезонов".
                                n % 100 in 11..14 -> "Сезонов"
                                n % 10 == 1 -> "Сезон"
                                n % 10 in 2..4 -> "Сезона"
                                else -> "Сезонов"
                            }
                            "$word: $n"
                        } else "Сезонов: $raw"
                    }
                } else null

                // The rating takes a comma decimal too, so "7,5" becomes 7.5; text that still
                // won't parse leaves the rating null.
                MovieCardRich(
                    title = item.title,
                    posterUrl = posterUrl(item.xFields),
                    categoryLabel = secondaryLabel,
                    subtitle = item.xFields["year"]?.takeIf { it.isNotBlank() },
                    description = item.xFields["genres"]?.takeIf { it.isNotBlank() },
                    rating = item.xFields["rating_kp"]
                        ?.replace(',', '.')
                        ?.toFloatOrNull(),
                    badge = item.xFields["quality"]?.takeIf { it.isNotBlank() },
                    tag = seasonsText,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onNavigateToDetails(item.id.toString()) }
                )
            }
    }
}
