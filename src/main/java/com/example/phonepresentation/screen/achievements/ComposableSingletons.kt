/*
 * Keeps two composable lambdas as single shared values, so callers reuse the same instances: a
 * white title text and a white back-arrow icon.
 */
package com.example.phonepresentation.screen.achievements

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletons {
    val titleText: @Composable (() -> Unit) = @Composable {
        Text("\u0414\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u044f", color = Color.White) }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    val backIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White) }
}
