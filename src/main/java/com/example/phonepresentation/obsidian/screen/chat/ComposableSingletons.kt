package com.example.phonepresentation.obsidian.screen.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.phonepresentation.obsidian.palette.palette

/**
 * Each icon lambda is built once and held in this object, so every recomposition gets the same
 * instance. All three use palette.textSecondary, so a palette change recolours them together.
 */
object ComposableSingletons {
    // Icon of the button that attaches a movie to the message
    internal val attachMovieIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Theaters,
            "Прикрепить фильм",
            tint = palette.textSecondary
        )
    }

    // Icon of the button that removes the attached movie
    internal val removeMovieIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            "Убрать фильм",
            tint = palette.textSecondary
        )
    }

    // Icon of the button that cancels the reply
    internal val removeReplyIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            "Убрать ответ",
            tint = palette.textSecondary
        )
    }
}
