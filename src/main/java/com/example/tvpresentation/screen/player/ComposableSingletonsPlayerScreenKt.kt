/*
 * Holds one composable lambda, kept as a single shared instance, that draws a 22 dp close icon in
 * white at 85% opacity.
 */
package com.example.tvpresentation.screen.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsPlayerScreenKt {
    internal val lambda1139152764: @Composable (() -> Unit) = @Composable {
        // The text argument is the icon's content description, which accessibility services read
        // aloud.
        Icon(Icons.Filled.Close, "Закрыть", modifier = Modifier.size(22.dp), tint = Color.White.copy(alpha = 0.85f))
    }
}
