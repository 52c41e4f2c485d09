/*
 * Builds the TV Material Typography that the theme uses, overriding only bodyLarge, so every other
 * text style keeps the library default.
 */
package com.example.hdspintv.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The library class is named in full because this value is itself called Typography.
 */
val Typography = androidx.tv.material3.Typography(
    // Mund të rregullosh shkrimin sipas sugjerimeve të TV Design
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)
