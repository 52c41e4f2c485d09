/*
 * Shows a modal quick-look card for one MovieModel, with every displayed value read from the
 * model's xFields map and category list on each recomposition. The card stacks a poster, a title,
 * a metadata row, an optional season and episode line, a short description and two action buttons.
 * The two private helpers turn the first category id into a label and the last_season and
 * last_episode fields into a Russian count phrase. The dialog keeps no state of its own: closing,
 * watching and favoriting only invoke the callbacks. The heart icon follows isFavorite, so the
 * caller must pass a new value after onFavorite for it to change.
 */
package com.example.phonepresentation.obsidian.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.domain.model.MovieModel
import com.example.phonepresentation.obsidian.palette.palette
import com.example.phonepresentation.util.posterUrl

// ── Quick Look Dialog ──

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickLookDialog(
    movie: MovieModel,
    onDismiss: () -> Unit,
    onWatch: () -> Unit,
    onFavorite: () -> Unit,
    isFavorite: Boolean = false,
) {
    val poster = posterUrl(movie.xFields)
    // Commas are turned into dots so a value like "7,8" parses as 7.8. A missing or unparseable
    // value gives null, which hides the whole rating segment.
    val rating = movie.xFields["rating_kp"]
        ?.replace(',', '.')?.toFloatOrNull()
    val year = movie.xFields["year"].orEmpty()
    // Takes the first comma-separated entry, trimmed, so "драма, комедия" gives "драма". The genre
    // key is used only when genres is absent. A present but empty genres value yields an empty
    // string and does not fall back.
    val genre = movie.xFields["genres"]
        ?.split(",")?.firstOrNull()?.trim()
        ?: movie.xFields["genre"]
            ?.split(",")?.firstOrNull()?.trim()
            ?: ""
    // A present short_story wins even when blank, and the description block is then hidden by the
    // isNotBlank check below.
    val desc = movie.xFields["short_story"]
        ?: movie.xFields["description"] ?: ""
    // A blank quality counts as absent so no empty chip is drawn.
    val quality = movie.xFields["quality"]?.takeIf { it.isNotBlank() }
    val catText = categoryLabel(movie)
    val seasonEpisode = seasonEpisodeInfo(movie)

    // The dialog calls onDismiss on a back press or outside tap, and the close button below routes
    // to the same callback.
    BasicAlertDialog(onDismissRequest = onDismiss) {
        // Box children are drawn in order, so the gradient covers the poster and the close button
        // sits above both. The info column starts 160dp down, overlapping the poster's last 40dp
        // where the gradient has faded into the surface colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(palette.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            // Постер
            AsyncImage(
                model = poster,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(200.dp),
                contentScale = ContentScale.Crop,
            )

            // Градиент поверх постера
            Box(
                modifier = Modifier.fillMaxWidth().height(200.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.15f),
                                palette.surface,
                            ),
                        ),
                    ),
            )

            // Кнопка закрытия
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(32.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape),
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Закрыть",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }

            // Информация под постером
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 160.dp)
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Название
                Text(
                    text = movie.title,
                    color = palette.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(4.dp))

                // Категория + качество + год + жанр + рейтинг
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // catText is empty for unrecognised category ids, so the chip only appears for
                    // the known ones.
                    if (catText.isNotBlank()) {
                        Text(
                            text = catText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = palette.accent,
                            modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                .background(palette.accent.copy(alpha = 0.15f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }

                    // Качество
                    if (quality != null) {
                        // Unlike the category chip, the quality chip uses a fixed grey text colour
                        // and a translucent white background rather than palette colours.
                        Text(
                            text = quality,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Color(0xFFB0BEC5),
                            modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                .background(Color.White.copy(alpha = 0.08f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }

                    if (year.isNotBlank()) {
                        Text(text = year, fontSize = 13.sp, color = palette.textSecondary)
                    }
                    if (genre.isNotBlank()) {
                        Text(
                            text = "·",
                            fontSize = 13.sp,
                            color = palette.textSecondary,
                        )
                        // weight with fill = false lets a long genre shrink and ellipsize instead
                        // of pushing the rating off the row, while never taking more width than
                        // its text needs.
                        Text(
                            text = genre,
                            fontSize = 13.sp,
                            color = palette.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                    // The dot, star and number appear only together, as a single segment.
                    if (rating != null) {
                        Text(text = "·", fontSize = 13.sp, color = palette.textSecondary)
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size(13.dp),
                            tint = palette.ratingGold,
                        )
                        // String.format uses the default locale, so 7.84 shows as "7.8", or as
                        // "7,8" under a Russian locale.
                        Text(
                            text = "%.1f".format(rating),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = palette.ratingGold,
                        )
                    }
                }

                // Сезон и эпизод
                if (seasonEpisode != null) {
                    // This line has no spacer above it, so it sits directly under the metadata
                    // row.
                    Text(
                        text = seasonEpisode,
                        fontSize = 12.sp,
                        color = palette.textSecondary,
                    )
                }

                // Описание
                if (desc.isNotBlank()) {
                    // The spacer lives inside the condition so no gap is left when there is no
                    // description.
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = desc,
                        fontSize = 13.sp,
                        color = palette.textSecondary,
                        lineHeight = 18.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // This gap is always present, so the buttons keep their distance even when the
                // optional lines above are missing.
                Spacer(Modifier.height(16.dp))

                // Кнопки
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the watch button all the row width left after the fixed
                    // 48dp favorite button and the 10dp spacing.
                    Button(
                        onClick = onWatch,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = palette.accent,
                            contentColor = Color.Black,
                        ),
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.weight(1f).height(48.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = "Смотреть",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }

                    // The click is only forwarded. The filled or outlined heart depends entirely
                    // on the isFavorite argument the caller passes back in.
                    IconButton(
                        onClick = onFavorite,
                        modifier = Modifier.size(48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(palette.elevatedSurface),
                    ) {
                        Icon(
                            imageVector = if (isFavorite) Icons.Filled.Favorite
                            else Icons.Filled.FavoriteBorder,
                            contentDescription = "Избранное",
                            modifier = Modifier.size(22.dp),
                            tint = if (isFavorite) palette.accent else palette.textSecondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Only the first id of the category list is checked. An empty list gives null from getOrNull, and
 * any id outside 26–32 falls through to "". For example, [29, 5] yields "Сериал".
 */
private fun categoryLabel(model: MovieModel): String {
    return when (model.category.getOrNull(0)) {
        32 -> "TV-шоу"
        31 -> "Аниме-сериал"
        30 -> "Аниме"
        29 -> "Сериал"
        28 -> "Мультсериал"
        27 -> "Мультфильм"
        26 -> "Фильм"
        else -> ""
    }
}

/**
 * Builds a phrase such as "3 сезона · 12 серий". It returns null when both fields are missing or
 * blank, and the caller then skips the line.
 */
private fun seasonEpisodeInfo(model: MovieModel): String? {
    val lastSeason = model.xFields["last_season"]?.takeIf { it.isNotBlank() }
    val lastEpisode = model.xFields["last_episode"]?.takeIf { it.isNotBlank() }

    if (lastSeason == null && lastEpisode == null) return null

    return buildString {
        if (lastSeason != null) {
            val num = lastSeason.toIntOrNull()
            if (num != null) {
                val word = when {
                    // The 11–14 check must come before the last-digit checks because those numbers
                    // end in 1–4 but take the plural form. So 21 gives "21 сезон", 3 gives "3
                    // сезона", and 12 or 111 give "сезонов".
                    num % 100 in 11..14 -> "сезонов"
                    num % 10 == 1 -> "сезон"
                    num % 10 in 2..4 -> "сезона"
                    else -> "сезонов"
                }
                append("$num $word")
            } else {
                // A non-numeric value is shown verbatim after a prefix, so "1-2" becomes "Сезон
                // 1-2".
                append("Сезон $lastSeason")
            }
        }
        if (lastEpisode != null) {
            // The separator is added only when a season part was written first, so an episode-only
            // value has no leading dot.
            if (isNotEmpty()) append(" · ")
            val num = lastEpisode.toIntOrNull()
            if (num != null) {
                val word = when {
                    // This uses the same plural rule as seasons: 1 gives "1 серия", 22 gives "22
                    // серии", and 115 gives "115 серий".
                    num % 100 in 11..14 -> "серий"
                    num % 10 == 1 -> "серия"
                    num % 10 in 2..4 -> "серии"
                    else -> "серий"
                }
                append("$num $word")
            } else {
                append("Серия $lastEpisode")
            }
        }
    }.takeIf { it.isNotBlank() }
}
