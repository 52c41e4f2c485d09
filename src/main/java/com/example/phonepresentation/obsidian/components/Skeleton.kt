/*
 * Loading placeholders: `shimmerBrush` builds a gradient whose light band keeps moving diagonally,
 * and `SkeletonBox` paints it into a rounded box of whatever size the caller gives. Each call to
 * `shimmerBrush` starts its own infinite transition, and recomposes as the shift value changes.
 */
package com.example.phonepresentation.obsidian.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.example.phonepresentation.obsidian.palette.palette

/**
 * A light band sweeping diagonally over the surface colour, for placeholders while content loads.
 */
@Composable
fun shimmerBrush(): Brush {
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The shift runs linearly from 0 to 1000 in 1200 ms, then jumps back to 0 and repeats.
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer_shift",
    )
    // The gradient spans 400 px along the diagonal, ending at (shift, shift). At shift 0 the band
    // lies above and left of the box; at 1000 it has moved to (600..1000, 600..1000). Both end
    // colours are the surface colour, so outside the band the brush shows plain surface.
    return Brush.linearGradient(
        colors = listOf(palette.surface, palette.elevatedSurface, palette.surface),
        start = Offset(shift - 400f, shift - 400f),
        end = Offset(shift, shift),
    )
}

/** Placeholder of a poster: the caller's size, rounded, shimmering. */
@Composable
fun SkeletonBox(modifier: Modifier = Modifier) {
    // Clipping before painting the background rounds the shimmer to the 10 dp poster corners.
    Box(modifier = modifier.clip(RoundedCornerShape(10.dp)).background(shimmerBrush()))
}
