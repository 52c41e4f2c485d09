/*
 * Defines the app's colour set as an immutable data class and a single top-level instance built
 * from fixed ARGB values.
 */
package com.example.tvpresentation

import androidx.compose.ui.graphics.Color

/**
 * The app's color palette.
 */
data class Palette(
    val primary: Color,
    val background: Color,
    val secondaryBg: Color,
    val backgroundCard: Color,
    val elevatedSurface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val divider: Color,
    val chipBg: Color,
    val chipBorder: Color,
    val chipAccent: Color,
    val focusHighlight: Color,
    val ratingColor: Color
) {
    /** The accent the catalog's loaders are drawn in: the chip accent. */
    val accent: Color get() = chipAccent
}

/**
 * Several roles share one value: primary, chipAccent and focusHighlight are identical, secondaryBg
 * equals backgroundCard, and chipBg equals elevatedSurface. chipBorder is the primary value at 22%
 * alpha.
 */
val palette = Palette(
    primary         = Color(0xFF26D0B0),
    background      = Color(0xFF0B0E14),
    secondaryBg     = Color(0xFF141922),
    backgroundCard  = Color(0xFF141922),
    elevatedSurface = Color(0xFF1B212B),
    textPrimary     = Color(0xFFE7EAF0),
    textSecondary   = Color(0xFF8891A0),
    divider         = Color(0xFF1F2530),
    chipBg          = Color(0xFF1B212B),
    chipBorder      = Color(0xFF26D0B0).copy(alpha = 0.22f),
    chipAccent      = Color(0xFF26D0B0),
    focusHighlight  = Color(0xFF26D0B0),
    ratingColor     = Color(0xFFE8B75C)
)
