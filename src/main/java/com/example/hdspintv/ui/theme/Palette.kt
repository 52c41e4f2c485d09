/*
 * Bundles one primary, two background and two text colors into a single immutable value type.
 */
package com.example.hdspintv.ui.theme

import androidx.compose.ui.graphics.Color

data class Palette(
    val primary: Color,
    val background: Color,
    val backgroundCard: Color,

    val textPrimary: Color,
    val textSecondary: Color
)
