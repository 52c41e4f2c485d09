/*
 * Renders the movie at a lazy-list index as a picker row, and tapping the row hands that movie to
 * the view model's pickMovie.
 */
package com.example.phonepresentation.obsidian.screen.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.domain.model.MovieModel
import com.example.phonepresentation.screen.main.pages.chat.ChatViewModel

class MovieItemContent(
    private val items: List<MovieModel>,
    private val vm: ChatViewModel
) {
    @Composable
        operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
            // items.get throws if the index is outside the list given at construction.
            val movie = items.get(index)
            MoviePickerRow(
                movie = movie,
                onClick = { vm.pickMovie(movie) }
            )
        }

}
