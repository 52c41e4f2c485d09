/*
 * Holds the watch-together screen's button labels and code placeholder as composable lambdas, each
 * created once as an object property so every use gets the same instance.
 */
package com.example.phonepresentation.screen.watch_together

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Кэш Compose-лямбд, чтобы не пересоздавать в recomposition */
internal object ComposableSingletonsWatchTogetherScreen {

    /**
     * The RowScope receiver matches the content lambda type of Material3 buttons.
     */
    val startWatchingLabel: @Composable RowScope.() -> Unit = {
        Text("Начать просмотр")
    }

    /**
     * It has no RowScope receiver, unlike the two labels, so it fits where a plain composable is
     * expected.
     */
    val codePlaceholder: @Composable () -> Unit = {
        Text("Код (6 символов)", color = Color.Gray)
    }

    val joinLabel: @Composable RowScope.() -> Unit = {
        Text("Присоединиться")
    }
}
