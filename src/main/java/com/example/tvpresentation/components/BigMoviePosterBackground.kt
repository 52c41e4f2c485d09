/*
 * Loads an image from a URL with Coil, pins it to the top-right of a full-size row, and paints
 * three gradient layers in the given color over it. The bottom and left edges fade into that color
 * so the picture blends into the screen behind it.
 */
package com.example.tvpresentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import coil.compose.AsyncImage

@Composable
fun BigMoviePosterBackground(imageUrl: String, color: Color) {
    // Arrangement.End and Alignment.Top place the image against the top-right corner of the
    // full-size row.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        AsyncImage (
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxHeight()
                .drawWithContent {
                    // The content is drawn first so the three rectangles paint over the image, not
                    // under it.
                    drawContent()
                    // With no endY, the gradient runs to the bottom of the drawing area. It goes
                    // from transparent at y=1 to the full color at the bottom edge.
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                color
                            ), startY = 1.0f
                        )
                    )
                    // With no endX, this runs from the solid color at x=1 to transparent at the
                    // right edge, darkening the image's left side.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            listOf(
                                color,
                                Color.Transparent
                            ), startX = 1.0f
                        )
                    )
                    // Unlike the layers above, this one uses fixed pixel points, so it does not
                    // scale with the image. It is the color near (5,5) and fully transparent by
                    // x=1000. On an image 2000px wide, the right half gets nothing from this
                    // layer.
                    drawRect(
                        brush = Brush.linearGradient(
                            listOf(
                                color,
                                Color.Transparent
                            ),
                            start = Offset(5.0f, 5.0f),
                            end = Offset(1000.0f, 0.0f)
                        )
                    )
                }
        )
    }
}
