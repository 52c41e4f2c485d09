/*
 * Holds fixed composable lambdas as object fields, so each is built once and reused as text for an
 * optional review label and save and cancel actions.
 */
package com.example.phonepresentation.screen.movie_details.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$RatingBottomSheetKt` {
    internal val `lambda$-1369731336`: @Composable () -> Unit = {
        Text(text = "Мини-рецензия (необязательно)")
    }

    /**
     * The RowScope receiver lets these fill content slots that lay their children out in a row.
     */
    internal val `lambda$-40356631`: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить")
    }

    internal val `lambda$1279412331`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
}
