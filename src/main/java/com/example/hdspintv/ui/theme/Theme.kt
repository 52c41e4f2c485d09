/*
 * Defines one fixed app palette and a theme wrapper that applies the TV Material dark color scheme
 * and the custom Typography to its content.
 */
package com.example.hdspintv.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * A single top-level instance for callers to read; the colors are passed by name, so their order
 * here differs from the constructor's.
 */
val palette = Palette(
    background = Color(0xFF1A191F),
    primary = Color(0xFF00BAFC),
    backgroundCard = Color(0xFF111113),
    textPrimary = Color.White,
    textSecondary = Color(0xFFB0B0C9),
)

@Composable
fun HDSpinTVTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkColorScheme() is called with no arguments, so the library's default dark colors are
    // used.
    MaterialTheme(
        colorScheme = darkColorScheme(),
        typography = Typography,
        content = content
    )
}
