/*
 * Groups eight named color roles into one data class, so a variant can be made with copy()
 * changing single roles.
 */
package com.example.phonepresentation.obsidian.palette

import androidx.compose.ui.graphics.Color

data class Palette(
    val background:         Color,
    val surface:            Color,
    val elevatedSurface:    Color,
    val accent:             Color,
    val ratingGold:         Color,
    val textPrimary:        Color,
    val textSecondary:      Color,
    val chipBorder:         Color,
)
