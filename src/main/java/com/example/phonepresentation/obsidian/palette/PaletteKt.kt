/*
 * Defines the single top-level Palette instance that other code reads as palette; the JvmName
 * fixes its generated Java class name as PaletteKt.
 */
@file:JvmName("PaletteKt")

package com.example.phonepresentation.obsidian.palette

import androidx.compose.ui.graphics.Color

val palette : Palette = Palette(
    background      = Color(0xFF131820),
    surface         = Color(0xFF1C2030),
    elevatedSurface = Color(0xFF232B3E),
    accent          = Color(0xFF26D0B0),
    ratingGold      = Color(0xFFE8B75C),
    textPrimary     = Color(0xFFFFFFFF),
    textSecondary   = Color(0xFF8A9BB0),
    chipBorder      = Color(0xFF26D0B0).copy(alpha = 0.22f),
)
