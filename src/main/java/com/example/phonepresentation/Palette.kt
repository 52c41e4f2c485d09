package com.example.phonepresentation

import androidx.compose.ui.graphics.Color

/**
 * App color palette — data class.
 */
data class Palette(
    // Core brand
    val primary: Color,
    val background: Color,
    val secondaryBg: Color,
    val backgroundCard: Color,
    val elevatedSurface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val divider: Color,
    // Accent
    val glowCyan: Color,
    val deepTeal: Color,
    // Chips / badges
    val chipBg: Color,
    val chipBorder: Color,
    val chipAccent: Color,
    val ratingColor: Color,
)
