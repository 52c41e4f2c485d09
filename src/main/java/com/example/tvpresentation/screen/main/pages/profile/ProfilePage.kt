/*
 * Renders the profile screen as one vertically scrolling TV column. It holds a header card with
 * avatar, name, email, two counters and three info fields, then a watch-streak banner that shows
 * only while a streak is running, then up to six recently watched posters, then two action rows.
 * All data comes from ProfilePageViewModel: its state flows and paged list are collected at the
 * top of ProfilePage and read on every recomposition. The page does not navigate itself; it
 * reports user choices through three callbacks. The private helpers share chipShape and palette
 * colours so every card has the same outline and fill.
 */
package com.example.tvpresentation.screen.main.pages.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.foundation.lazy.list.TvLazyColumn
import coil.compose.AsyncImage
import com.example.tvpresentation.palette
import com.example.tvpresentation.util.posterUrl
import java.text.SimpleDateFormat
import java.util.Date
import org.koin.androidx.compose.koinViewModel

/**
 * The same shape is passed to clip, background and border on every card, so the clipped area, the
 * fill and the one-pixel outline all follow one corner radius.
 */
private val chipShape = RoundedCornerShape(10.dp)

/**
 * The callbacks default to no-ops, so callers may pass only the ones they handle. The view model
 * is resolved through Koin unless one is supplied.
 */
@Composable
fun ProfilePage(
    modifier: Modifier,
    onSettingsClick: () -> Unit = {},
    onLogoutClick: () -> Unit = {},
    onMovieClick: (String) -> Unit = {},
    model: ProfilePageViewModel = koinViewModel(),
) {
    // Each collectAsState recomposes the page when its flow emits. userInfo wraps nullable data,
    // so every field read below goes through ?. and falls back to a placeholder.
    val userInfo by model.userInfo.collectAsState()
    val favoritesCount by model.favoritesCount.collectAsState()
    val watchedCount by model.watchedCount.collectAsState()
    // Paging items load lazily, so itemCount can grow after first composition. The history card's
    // presence below is re-evaluated each time it does.
    val recentMovies = model.recentMovies.collectAsLazyPagingItems()
    // A null streak or one with zero current days leaves the streak item empty.
    val streak by model.streak.collectAsState()

    // A new formatter is built on every recomposition, using the device's default locale.
    val sdf = SimpleDateFormat("dd.MM.yyyy")
    val data = userInfo.data
    // regDate is read as a string of epoch seconds. A missing or non-numeric value becomes 0,
    // which formats as the epoch start. For example, "86400" becomes 86 400 000 ms, one day after
    // the epoch.
    val regTmeStamp = data?.regDate?.toLongOrNull() ?: 0L
    val regDate = sdf.format(Date(regTmeStamp * 1000))

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width is capped at 620dp, and the parent Box's TopCenter alignment centres the
        // column horizontally on wide screens.
        TvLazyColumn(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Profile header card ────────────────────────────────────────
            item {
                // The card is focusable even though it has no click action. This lets D-pad
                // navigation land on it and scroll it into view.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(chipShape)
                        .background(palette.chipBg, chipShape)
                        .border(1.dp, palette.chipBorder, chipShape)
                        .focusable()
                        .padding(20.dp),
                ) {
                    // Avatar + name
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null or empty photo field falls back to a fixed placeholder image. A
                        // 36dp radius on a 72dp square yields a circle.
                        AsyncImage(
                            model = userInfo.data?.foto?.takeIf { it != "" } ?: "https://media.example/templates/KinoGarage-dark/dleimages/noavatar.png",
                            contentDescription = null,
                            modifier = Modifier
                                .size(72.dp)
                                .clip(RoundedCornerShape(36.dp))
                                .border(1.dp, palette.chipBorder, RoundedCornerShape(36.dp)),
                        )
                        Spacer(Modifier.width(16.dp))
                        Column {
                            // Only a null name is replaced. An empty name renders as empty text,
                            // unlike email and the info fields, which also replace "".
                            Text(
                                text = userInfo.data?.name ?: "Имя",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = userInfo.data?.email?.takeIf { it != "" } ?: "—",
                                color = palette.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // Stats row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both chips carry weight 1f, so they split the row width equally after
                        // the 10dp gap.
                        StatChip(
                            icon = Icons.Default.Favorite,
                            iconColor = Color(0xFFFF6B6B),
                            label = "Избранное",
                            value = favoritesCount.toString(),
                            modifier = Modifier.weight(1f),
                        )
                        StatChip(
                            icon = Icons.Default.History,
                            iconColor = palette.chipAccent,
                            label = "Просмотрено",
                            value = watchedCount.toString(),
                            modifier = Modifier.weight(1f),
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // Info rows
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The three blocks take equal thirds of the width. InfoBlock cuts each
                        // value to one line with an ellipsis, so long text never changes the row
                        // height.
                        InfoBlock("Регистрация", regDate, modifier = Modifier.weight(1f))
                        InfoBlock(
                            "Полное имя",
                            userInfo.data?.fullName?.takeIf { it != "" } ?: "—", modifier = Modifier.weight(1f))
                        InfoBlock("О себе",
                            userInfo.data?.info?.takeIf { it != "" } ?: "—", modifier = Modifier.weight(1f))
                    }
                }
            }

            // Watch streak, shown only while it is running
            item {
                // The item slot stays in the list even when nothing is drawn, because the
                // condition is checked inside item rather than around it.
                streak?.let { s ->
                    if (s.currentDays > 0) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(chipShape)
                                .background(palette.chipBg, chipShape)
                                .border(1.dp, palette.chipBorder, chipShape)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                text = "\uD83D\uDD25",
                                fontSize = 28.sp,
                            )
                            Column {
                                // The noun form comes from pluralDays. For example, 22 gives "22
                                // дня подряд" and 5 gives "5 дней подряд".
                                Text(
                                    text = "${s.currentDays} ${pluralDays(s.currentDays)} подряд",
                                    color = Color(0xFFFF6B35),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // The record line appears only when the longest streak exceeds the
                                // current one. For example, current 3 and longest 3 hides it,
                                // while current 3 and longest 10 shows "Рекорд: 10 дн.".
                                if (s.longestDays > s.currentDays) {
                                    Text(
                                        text = "Рекорд: ${s.longestDays} дн.",
                                        color = palette.textSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Recently watched ───────────────────────────────────────────
            if (recentMovies.itemCount > 0) {
                // The whole card is omitted until at least one recent item is loaded, so no empty
                // header is shown.
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(chipShape)
                            .background(palette.chipBg, chipShape)
                            .border(1.dp, palette.chipBorder, chipShape)
                            .padding(16.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.History,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = palette.chipAccent,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "Последние просмотры",
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // At most six posters are shown. With 14 loaded items, count is 6;
                            // with 4, it is 4. The key uses the movie id, or the index while the
                            // slot is still a null placeholder.
                            items(
                                count = recentMovies.itemCount.coerceAtMost(6),
                                key = { index -> recentMovies[index]?.id ?: index },
                            ) { index ->
                                val movie = recentMovies[index] ?: return@items
                                // The 100dp column is both clickable and focusable, so a remote's
                                // select key on a focused poster reports the movie id, converted
                                // to a string.
                                Column(
                                    modifier = Modifier
                                        .width(100.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable { onMovieClick(movie.id.toString()) }
                                        .focusable(),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // posterUrl builds the image address from the movie's xFields.
                                    // An aspect ratio of 0.68 at 100dp width gives a poster about
                                    // 147dp tall.
                                    AsyncImage(
                                        model = posterUrl(movie.xFields),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .aspectRatio(0.68f)
                                            .clip(RoundedCornerShape(8.dp))
                                            .border(1.dp, palette.chipBorder, RoundedCornerShape(8.dp)),
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        movie.title,
                                        color = palette.textSecondary,
                                        fontSize = 11.sp,
                                        lineHeight = 14.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Action buttons ─────────────────────────────────────────────
            item {
                // The two action rows are separate items, so each receives focus on its own.
                ActionRow(
                    icon = Icons.Default.Settings,
                    iconColor = palette.chipAccent,
                    label = "Настройки",
                    onClick = onSettingsClick,
                )
            }
            item {
                ActionRow(
                    icon = Icons.Default.ExitToApp,
                    iconColor = Color(0xFFFF6B6B),
                    label = "Выйти из аккаунта",
                    onClick = onLogoutClick,
                )
            }
        }
    }
}

/**
 * Shows one counter with its icon and label. Its fill is palette.background rather than chipBg, so
 * it stands out against the header card it sits in.
 */
@Composable
private fun StatChip(
    icon: ImageVector,
    iconColor: Color,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(chipShape)
            .background(palette.background, chipShape)
            .border(1.dp, palette.chipBorder, chipShape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconColor)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(
                text = value,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(text = label, color = palette.textSecondary, fontSize = 11.sp)
        }
    }
}

/**
 * Draws a small label above a value. The value is limited to one ellipsized line, which keeps
 * sibling blocks in a weighted row aligned.
 */
@Composable
private fun InfoBlock(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text = label, color = palette.textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        Text(
            text = value,
            color = Color.White,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws a full-width tappable card. clickable runs onClick, and focusable lets the remote move
 * focus onto the row.
 */
@Composable
private fun ActionRow(
    icon: ImageVector,
    iconColor: Color,
    label: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(chipShape)
            .background(palette.chipBg, chipShape)
            .border(1.dp, palette.chipBorder, chipShape)
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconColor)
        Spacer(Modifier.width(10.dp))
        Text(text = label, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * Chooses the Russian noun form for a day count from the last one or two digits. The page calls it
 * only with positive counts.
 */
private fun pluralDays(days: Int): String = when {
    // The teens are tested first because 11 to 14 end in 1 to 4 yet take the plural form. For
    // example, 111 gives 11, which maps to "дней", while 21 falls through to "день".
    days % 100 in 11..19 -> "дней"
    days % 10 == 1 -> "день"
    days % 10 in 2..4 -> "дня"
    else -> "дней"
}
