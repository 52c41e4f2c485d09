package com.example.tvpresentation.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.example.tvpresentation.palette

/**
 * Единая форма карточки — прямоугольник со скруглением 12dp.
 */
private val cardShape = RoundedCornerShape(12.dp)

/**
 * Фиксированная высота текстового блока под постером: плитки
 * в любой сетке имеют одинаковую суммарную высоту независимо
 * от длины текста.
 */
private val TEXT_BLOCK_HEIGHT: Dp = 82.dp

/**
 * Карточка фильма для сеток. Необязательные декоративные слои
 * скрываются, если данных для них нет:
 *  - плашка в левом верхнем углу постера;
 *  - чип рейтинга со звездой в правом верхнем углу;
 *  - полоса прогресса по нижнему краю постера.
 *
 * При фокусе карточка показывает цветной ободок, свечение и
 * увеличение (`CardDefaults.border` + `glow` + `scale`); цвета
 * берутся из `palette`.
 *
 * Под постером — текстовый блок фиксированной высоты: заголовок,
 * мета-строка, короткое описание и подпись акцентным цветом.
 *
 * @param title заголовок, до двух строк.
 * @param posterUrl постер.
 * @param categoryLabel категория; попадает в мета-строку, если не
 *   пустая и не равна "...".
 * @param year первый элемент мета-строки; null / blank пропускается.
 * @param description короткое описание, обрезается до 30 символов.
 * @param rating оценка, показывается как `%.1f`; null или 0 скрывает чип.
 * @param qualityBadge текст плашки на постере; null / blank скрывает её.
 * @param statusLabel подпись акцентным цветом; null / blank скрывает её.
 * @param watchProgress полоса прогресса (0..1); null или 0 скрывает её.
 */
@Composable
fun MovieCardRich(
    title: String,
    posterUrl: String?,
    categoryLabel: String,
    year: String?,
    description: String?,
    rating: Float?,
    qualityBadge: String? = null,
    statusLabel: String? = null,
    watchProgress: Float? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // An unfocused card keeps a 1dp chipBorder. Focus swaps it for a 2dp focusHighlight stroke,
    // adds a 12dp glow and scales the card by 1.08, so a 150dp card draws about 162dp wide.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = CardDefaults.shape(shape = cardShape),
        colors = CardDefaults.colors(
            containerColor = palette.backgroundCard,
            focusedContainerColor = palette.elevatedSurface,
        ),
        scale = CardDefaults.scale(focusedScale = 1.08f),
        border = CardDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, palette.focusHighlight),
                shape = cardShape,
            ),
            border = Border(
                border = BorderStroke(1.dp, palette.chipBorder),
                shape = cardShape,
            ),
        ),
        glow = CardDefaults.glow(
            focusedGlow = Glow(
                elevationColor = palette.focusHighlight.copy(alpha = 0.55f),
                elevation = 12.dp,
            ),
        ),
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Постер: стабильная высота за счёт `aspectRatio(0.68f)`. ──
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // aspectRatio ties the height to the width: a 150dp-wide card gets a poster about
                // 221dp tall. Only the top corners are clipped, because the text block continues
                // below inside the same 12dp card shape.
                AsyncImage(
                    model = posterUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.68f)
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                    contentScale = ContentScale.Crop,
                )

                // ── Плашка в левом верхнем углу. ──
                if (!qualityBadge.isNullOrBlank()) {
                    // Modifier order matters here. The first padding(6.dp) is the gap from the
                    // poster edge and lies outside the background. The second padding sits inside
                    // the chip around the text.
                    Text(
                        text = qualityBadge,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(6.dp)
                            .background(
                                palette.chipAccent,
                                RoundedCornerShape(4.dp),
                            )
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = Color(0xFF0B0E14), // тёмный текст для контраста на accent
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // ── Чип рейтинга в правом верхнем углу. ──
                // Нулевая оценка считается отсутствующей и не показывается.
                if (rating != null && rating > 0f) {
                    // Negative and NaN ratings also fail this check, since NaN compares false, so
                    // the chip stays hidden for them.
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .background(
                                Color.Black.copy(alpha = 0.75f),
                                RoundedCornerShape(4.dp),
                            )
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = palette.ratingColor,
                        )
                        // format uses the default locale, so the decimal separator may be a comma;
                        // 8.46 shows as "8.5".
                        Text(
                            text = "%.1f".format(rating),
                            color = palette.ratingColor,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // ── Полоса прогресса по нижнему краю постера. ──
                if (watchProgress != null && watchProgress > 0f) {
                    // The > 0f check above also hides negative and NaN progress.
                    LinearProgressIndicator(
                        progress = { watchProgress },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(3.dp),
                        color = palette.chipAccent,
                        trackColor = Color.White.copy(alpha = 0.2f),
                    )
                }
            }

            // ── Текстовый блок — фиксированная высота TEXT_BLOCK_HEIGHT ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TEXT_BLOCK_HEIGHT)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title takes at most two 16sp lines. After its 8dp top and bottom padding,
                // the 82dp block leaves 66dp for the title, meta line, description and label
                // together.
                Text(
                    text = title,
                    color = palette.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 16.sp,
                )

                // Мета-строка: год и категория через " · ";
                // категория "..." считается заглушкой и пропускается.
                val metaParts = mutableListOf<String>()
                // The year is added first, so with both present the line reads e.g. "2021 ·
                // Drama".
                if (!year.isNullOrBlank()) {
                    metaParts.add(year)
                }
                if (categoryLabel.isNotBlank() && categoryLabel != "...") {
                    metaParts.add(categoryLabel)
                }
                // With no parts the line is left out, but the block keeps TEXT_BLOCK_HEIGHT, so
                // the card does not shrink.
                if (metaParts.isNotEmpty()) {
                    Text(
                        text = metaParts.joinToString(" · "),
                        modifier = Modifier.padding(top = 3.dp),
                        color = palette.textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Описание — одна строка, не длиннее 30 символов.
                if (!description.isNullOrBlank()) {
                    // take(30) keeps at most 30 characters, and "…" is added only when something
                    // was cut. A 45-character text becomes 30 characters plus "…", while an
                    // exactly 30-character text stays as it is. maxLines = 1 can still shorten it
                    // further on a narrow card.
                    Text(
                        text = description.take(30) + if (description.length > 30) "…" else "",
                        modifier = Modifier.padding(top = 2.dp),
                        color = palette.textSecondary.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Подпись акцентным цветом.
                if (!statusLabel.isNullOrBlank()) {
                    Text(
                        text = statusLabel,
                        modifier = Modifier.padding(top = 2.dp),
                        color = palette.chipAccent,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
fun MovieCard(
    title: String,
    posterUrl: String?,
    category: String,
    shortInfo: String,
    onClick: () -> Unit
) {
    // The width is fixed at 90dp and the poster below is 90 by 135dp, a 2:3 frame. The container
    // is transparent, so only the poster and text are visible.
    Card(
        onClick = { onClick() },
        modifier = Modifier.width(90.dp),
        shape = CardDefaults.shape(RoundedCornerShape(10.dp)),
        colors = CardDefaults.colors(
            containerColor = Color.Transparent,
        )
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            // No contentScale is passed, so Coil's default ContentScale.Fit applies. A poster with
            // another ratio is letterboxed instead of cropped as in MovieCardRich.
            AsyncImage(
                model = posterUrl,
                contentDescription = null,
                modifier = Modifier
                    .width(90.dp)
                    .height(135.dp)
                    .clip(RoundedCornerShape(10.dp)),
            )
            // This is drawn after the image in a TopEnd box, so the category chip overlays the
            // poster's top-right corner.
            Text(
                text = category,
                color = Color(0xFF0B0E14),
                modifier = Modifier
                    .background(palette.chipAccent)
                    .padding(3.dp),
            )
        }

        // Card content stacks vertically, so this spacer separates the poster box from the title.
        Spacer(Modifier.height(2.dp))
        Text(
            title,
            color = palette.textPrimary,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.padding(start = 8.dp, end = 8.dp)
        )
        // Square brackets are stripped, so "[Drama, Comedy]" shows as "Drama, Comedy".
        Text(
            shortInfo.replace("[", "").replace("]", ""),
            color = palette.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp)
        )
    }
}
