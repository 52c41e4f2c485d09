@file:JvmName("PaletteKt")

package com.example.phonepresentation

import androidx.compose.ui.graphics.Color

/** Shared palette instance. */
val palette = Palette(
    // ── Core brand ──────────────────────────────
    primary = Color(0xFF26D0B0),
    background = Color(0xFF0B0E14),
    secondaryBg = Color(0xFF141922),
    backgroundCard = Color(0xFF141922),
    elevatedSurface = Color(0xFF1B212B),
    textPrimary = Color(0xFFE7EAF0),
    textSecondary = Color(0xFF8891A0),
    divider = Color(0xFF1F2530),
    // ── Accent ──────────────────────────────────
    glowCyan = Color(0xFF5FFBF1),
    deepTeal = Color(0xFF0FA89A),
    // ── Chips / badges ──────────────────────────
    chipBg = Color(0xFF1B212B),
    chipBorder = Color(0xFF26D0B0).copy(alpha = 0.22f),
    chipAccent = Color(0xFF26D0B0),
    ratingColor = Color(0xFFE8B75C),
)
