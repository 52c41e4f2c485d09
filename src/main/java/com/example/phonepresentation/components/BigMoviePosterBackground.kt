/*
 * Draws a full-width image from imageUrl and lays a horizontal gradient of color over it, solid at
 * the right edge and fading to transparent at the left.
 */
package com.example.phonepresentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

@Composable
fun BigMoviePosterBackground(imageUrl: String, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // With ContentScale.None the image keeps its own size and is clipped, not scaled.
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .drawWithContent {
                    drawContent()
                    // Drawn after drawContent, the gradient lies on top of the image and runs from
                    // startX = size.width down to endX = 0.
                    drawRect(
                        brush = Brush.Companion.horizontalGradient(
                            colors = listOf(color, Color.Companion.Transparent),
                            startX = size.width,
                            endX = 0f
                        )
                    )
                },
            contentScale = ContentScale.None
        )
    }
}
