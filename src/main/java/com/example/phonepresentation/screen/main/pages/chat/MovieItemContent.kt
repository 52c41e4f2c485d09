/*
 * Draws the movie picker row for one list position and wires that row's pick callback to the view
 * model.
 */
package com.example.phonepresentation.screen.main.pages.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.domain.model.MovieModel
import com.example.phonepresentation.obsidian.screen.chat.MoviePickerRow

class MovieItemContent(
    private val items: List<MovieModel>,
    private val vm: ChatViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val model = items[index]
        // Keyed on vm and model, so a new callback is built only when either changes.
        val onPick = remember(vm, model) { PickMovieAction(vm, model) }
        MoviePickerRow(model, onPick)
    }
}
