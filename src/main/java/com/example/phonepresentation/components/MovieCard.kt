/*
 * Two Compose poster cards share one rounded shape and the app palette. MovieCard is a fixed 90dp
 * tile with a category chip and an optional progress bar laid over the poster. MovieCardRich fills
 * the width it is given. One MutableInteractionSource in it drives the press scale, border alpha
 * and elevation together. It stacks the poster, two gradient layers and optional badge and rating
 * chips, then adds a fixed-height text block so grid cells line up.
 */
package com.example.phonepresentation.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.phonepresentation.palette

/**
 * Used for the card shape, the compact poster clip and the rich card's border, so the outline
 * follows the same 20dp corners as the card.
 */
private val cardShape = RoundedCornerShape(20.dp)

// Compact poster card; a progress bar is overlaid at the bottom when progress is positive.
@Composable
fun MovieCard(title: String, posterUrl: String?, category: String, shortInfo: String, progress: Float? = null, onClick: () -> Unit) {
    // The card is exactly as wide as the poster below it, and its container is transparent, so the
    // poster forms the visible edge.
    Card(onClick = onClick, modifier = Modifier.width(90.dp), shape = cardShape, colors = CardDefaults.cardColors(Color.Transparent)) {
        Box(contentAlignment = Alignment.TopEnd) {
            // Clipped with the card's own shape so the poster corners match the card.
            AsyncImage(model = posterUrl, null, modifier = Modifier.width(90.dp).height(135.dp).clip(cardShape))
            // The Box aligns children TopEnd, so the chip sits in the poster's top-right corner.
            // Only its bottom-start corner is rounded, which makes it look tucked into that
            // corner.
            Text(category, modifier = Modifier.background(palette.chipAccent, RoundedCornerShape(bottomStart = 6.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp), color = Color.White, fontSize = 10.sp)
            // Null and 0f both hide the bar. Its BottomCenter alignment overrides the Box's TopEnd
            // default, so it runs along the poster's bottom edge.
            if (progress != null && progress > 0f) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
                    color = Color(0xFFE53935),
                    trackColor = Color.White.copy(0.25f),
                )
            }
        }
        // A small gap between the poster overlay box and the title.
        Spacer(Modifier.height(2.dp))
        Text(title, modifier = Modifier.padding(horizontal = 8.dp), color = palette.textPrimary,
            fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
        // Every square bracket is removed wherever it appears, so "[Drama, Comedy]" is shown as
        // "Drama, Comedy".
        Text(shortInfo.replace("[","").replace("]",""), modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
            color = palette.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}

/**
 * After the 8dp top and bottom padding of the text Column, 66dp is left for the title, the meta
 * line, the description and the tag.
 */
private val TEXT_BLOCK_HEIGHT = 82.dp // fixed height of the text block below the poster

/** Richer poster card with badge and rating overlays and a press-scale animation.
 *  Long-press is supported when onLongClick is given. */
@Composable
fun MovieCardRich(
    title: String,
    posterUrl: String?,
    categoryLabel: String,
    subtitle: String?,
    description: String?,
    rating: Float?,
    badge: String? = null,
    tag: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // This one source is passed to the click modifier, so a single press drives the scale, the border alpha
    // and the pressed elevation together.
    val interactionSource = remember { MutableInteractionSource() }
    // This is true only while a press is in progress, and it flips back on release or cancel, so
    // every animated value returns to its resting target.
    val isPressed by interactionSource.collectIsPressedAsState()
    // At 0.96 the card is drawn 4% smaller. A spring animates both the press and the release, so a
    // quick tap may not reach the full target before it springs back.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1.0f,
        animationSpec = spring(stiffness = Spring.StiffnessMedium), label = "card_press_scale",
    )
    // Border that brightens on press
    val borderAlpha by animateFloatAsState(
        targetValue = if (isPressed) 0.55f else 0.18f,
        animationSpec = spring(stiffness = Spring.StiffnessMedium), label = "card_border_alpha",
    )
    // Taps and long-presses share one click modifier; long-press is active only when onLongClick
    // is given. The graphicsLayer scale changes only how the card is drawn, not its measured
    // size, so neighbouring grid cells never shift while it is pressed.
    Card(
        modifier = modifier
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .border(1.dp, palette.chipAccent.copy(alpha = borderAlpha), cardShape)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
                onLongClick = onLongClick,
            ),
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = palette.backgroundCard),
        elevation = CardDefaults.cardElevation(if (isPressed) 18.dp else 12.dp),
    ) {
        // Later children draw over earlier ones: the poster first, then the bottom gradient, the
        // vignette, and finally the badge and rating chips.
        Box(modifier = Modifier.fillMaxWidth()) {
            // An aspect ratio of 0.68 is width over height, so a 150dp-wide card gets a poster
            // about 220.6dp tall. Crop fills that box whatever the image's size. Only the top
            // corners are rounded because the text block continues below.
            AsyncImage(
                model = posterUrl, contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(0.68f).clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)),
                contentScale = ContentScale.Crop,
            )

            // Bottom gradient so overlays stay readable on busy posters
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.68f).clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(Brush.verticalGradient(
                    0.0f to Color.Transparent,
                    0.5f to Color.Transparent,
                    0.78f to palette.background.copy(alpha = 0.65f),
                    1.0f to palette.background.copy(alpha = 0.95f),
                )))

            // Soft vignette to deepen the corners without washing out the poster
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.68f).clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(Brush.radialGradient(
                    colors = listOf(Color.Transparent, palette.background.copy(alpha = 0.18f)),
                    radius = 600f,
                )))

            // Top-left badge
            if (!badge.isNullOrBlank()) {
                // The first padding is an outer 6dp margin from the corner, applied before the
                // background. The second padding is the chip's inner spacing.
                Text(badge, modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                    .background(palette.chipAccent.copy(alpha = 0.92f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }

            // Rating chip top-right
            if (rating != null && rating > 0f) {
                // A rating of zero or below hides the chip the same way null does.
                Row(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .background(Color(0xFF0B0F14).copy(alpha = 0.82f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Star, null, modifier = Modifier.size(12.dp), tint = Color(0xFFFFC107))
                    // One decimal place, rounded, so 8.46f shows as "8.5". String.format uses the
                    // default locale, so some locales show a comma as the separator.
                    Text("%.1f".format(rating), color = Color(0xFFFFC107), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }

        }

        // Text block — fixed height so cells in a grid line up regardless of subtitle/description presence
        Column(
            modifier = Modifier.fillMaxWidth().height(TEXT_BLOCK_HEIGHT).padding(horizontal = 10.dp, vertical = 8.dp),
        ) {
            // Up to two lines, ellipsized, with a tight 16sp line height so two lines fit inside
            // the fixed text block.
            Text(title, color = Color.White, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The subtitle comes first, then the category. A blank category or the literal "..."
            // is left out, so the placeholder never appears in the meta line.
            val parts = buildList {
                if (!subtitle.isNullOrBlank()) add(subtitle)
                if (categoryLabel.isNotBlank() && categoryLabel != "...") add(categoryLabel)
            }
            // The parts are joined with a middle dot, so subtitle "Series" and category "Drama"
            // show as "Series · Drama". With only one part it shows alone with no separator, and
            // with none the line is skipped.
            if (parts.isNotEmpty()) {
                Text(parts.joinToString(" · "), modifier = Modifier.padding(top = 3.dp),
                    color = palette.textSecondary, fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Description capped at 30 characters
            if (description != null && description.isNotBlank()) {
                // A 45-character description becomes its first 30 characters plus "…", 31 in all.
                // A description of exactly 30 characters is shown unchanged.
                val capped = description.take(30).let { if (description.length > 30) "$it…" else it }
                Text(capped, modifier = Modifier.padding(top = 2.dp),
                    color = palette.textSecondary.copy(alpha = 0.7f), fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // The tag comes last and uses the accent colour, so it stands apart from the
            // secondary-coloured lines above it.
            if (!tag.isNullOrBlank()) {
                Text(tag, modifier = Modifier.padding(top = 2.dp),
                    color = palette.chipAccent, fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}
