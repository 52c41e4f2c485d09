/*
 * Holds two fixed composable lambdas that show Russian-language title and button text, created
 * once at top level so every caller shares the same instances.
 */
package com.example.tvpresentation.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

internal val achievementTitleText: @Composable () -> Unit = @Composable {
    Text(text = "Новое достижение!")
}

/**
 * The RowScope receiver matches the content parameter type of Material 3 buttons.
 */
internal val confirmTextButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Отлично!")
}
