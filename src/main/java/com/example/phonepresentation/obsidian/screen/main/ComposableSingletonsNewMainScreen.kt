/*
 * Holds one shared composable lambda for a button's content: a single semibold text label.
 */
package com.example.phonepresentation.obsidian.screen.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsNewMainScreen {
    /**
     * Stored as a value on an object, so every caller reuses the same lambda instance.
     */
    val understoodButtonContent: @Composable RowScope.() -> Unit = {
        Text("Понятно", fontWeight = FontWeight.SemiBold)
    }
}
