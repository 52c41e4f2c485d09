/*
 * Shows the viewer's watch statistics on a TV screen, taking two nullable state flows from the
 * view model: the current watch streak and the aggregate watch stats. Each card is its own
 * TvLazyColumn item, and it emits nothing while its data is null or, for the streak and genres,
 * while the data has nothing to show. Composing the page starts collection of both flows, so the
 * cards recompose as new values arrive. The private helpers turn millisecond totals into hour and
 * minute text and pick the Russian plural form of "day" for the streak count.
 */
package com.example.tvpresentation.screen.main.pages.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.material3.Text
import com.example.domain.model.WatchStats
import com.example.domain.model.WatchStreak
import com.example.tvpresentation.palette
import org.koin.androidx.compose.koinViewModel

/**
 * One shape is shared by clip, background and border on every card, so the fill, the outline and
 * the clipped content all follow the same 10dp corners.
 */
private val sectionShape = RoundedCornerShape(10.dp)

@Composable
fun StatisticsPage(
    modifier: Modifier,
    model: StatisticsPageViewModel = koinViewModel()
) {
    // Both values are nullable, and each card below checks its own value with let, so a missing
    // value hides only the cards that need it.
    val stats: WatchStats? by model.stats.collectAsState()
    val streak: WatchStreak? by model.streak.collectAsState()

    Box(
        modifier = modifier.fillMaxSize().background(palette.background),
        contentAlignment = Alignment.TopCenter
    ) {
        // The 700dp maximum width keeps the list narrow on wide TV screens, and the enclosing
        // Box's TopCenter alignment centres that narrow column horizontally.
        TvLazyColumn(
            modifier = Modifier.widthIn(max = 700.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text(
                    "Статистика",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // Streak — показываем только если > 0
            item {
                // The item is always declared, but it draws nothing when the streak is null or
                // currentDays is zero or negative.
                streak?.let { s ->
                    if (s.currentDays > 0) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(sectionShape)
                                .background(palette.chipBg, sectionShape)
                                .border(1.dp, palette.chipBorder, sectionShape)
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "🔥", fontSize = 32.sp)
                            Column {
                                Text(
                                    text = "${s.currentDays} ${pluralDays(s.currentDays)} подряд",
                                    color = Color(0xFFFF6B35),
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                // The record line appears only when the longest streak beats the
                                // current one. With currentDays 5 and longestDays 12 it shows
                                // "Рекорд: 12 дн."; when the two are equal, the current run is
                                // itself the record and the line is left out.
                                if (s.longestDays > s.currentDays) {
                                    Text("Рекорд: ${s.longestDays} дн.", color = palette.textSecondary, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }

            // Время на экране
            item {
                stats?.let { s ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(sectionShape)
                            .background(palette.chipBg, sectionShape)
                            .border(1.dp, palette.chipBorder, sectionShape)
                            .padding(16.dp)
                    ) {
                        Text("Время за экраном", color = palette.chipAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(10.dp))
                        // SpaceEvenly spreads the three totals across the full card width with
                        // equal gaps around each of them.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            // All three totals go through formatDuration, so the same truncation
                            // to whole minutes applies to each one.
                            TvStatItem("Всего",  formatDuration(s.totalWatchedMs))
                            TvStatItem("Месяц",  formatDuration(s.monthWatchedMs))
                            TvStatItem("Неделя", formatDuration(s.weekWatchedMs))
                        }
                    }
                }
            }

            // Фильмов
            item {
                stats?.let { s ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(sectionShape)
                            .background(palette.chipBg, sectionShape)
                            .border(1.dp, palette.chipBorder, sectionShape)
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The movie count is drawn large, to the left of its caption, so the
                        // number reads as the headline of this card.
                        Text("${s.completedMovies}", color = palette.chipAccent, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text("просмотрено фильмов", color = Color.White, fontSize = 14.sp)
                            // A daily record of zero hides this line rather than showing "Рекорд
                            // за день: 0м".
                            if (s.dailyRecordMs > 0L) {
                                Text(
                                    "Рекорд за день: ${formatDuration(s.dailyRecordMs)}",
                                    color = palette.textSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
            }

            // Любимые жанры
            item {
                stats?.let { s ->
                    if (s.topGenres.isNotEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(sectionShape)
                                .background(palette.chipBg, sectionShape)
                                .border(1.dp, palette.chipBorder, sectionShape)
                                .padding(16.dp)
                        ) {
                            Text(
                                "Любимые жанры",
                                color = palette.chipAccent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(8.dp))
                            // Each element is destructured into genre and count, so the element
                            // type has to provide component1 and component2. index + 1 makes the
                            // ranking start at 1 rather than 0.
                            s.topGenres.forEachIndexed { index, (genre, count) ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 3.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(
                                        "${index + 1}. $genre",
                                        color = Color.White,
                                        fontSize = 14.sp
                                    )
                                    Text(
                                        "$count",
                                        color = palette.textSecondary,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }

            item {
                // A trailing spacer adds room after the last card, so the final card does not sit
                // flush against the bottom edge when the list is scrolled to its end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Shows one total with the value stacked above its label, both centred horizontally in a single
 * column.
 */
@Composable
private fun TvStatItem(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = palette.textSecondary, fontSize = 12.sp)
    }
}

/**
 * Integer division drops any remainder. For example, 5_430_000 ms gives hours 1 and minutes
 * (5_430_000 − 3_600_000) / 60_000 = 30, which formats as "1ч 30м". Under an hour only minutes are
 * shown, so 90_000 ms becomes "1м" and anything below 60_000 ms becomes "0м".
 */
private fun formatDuration(ms: Long): String {
    val hours   = ms / 3_600_000
    val minutes = (ms % 3_600_000) / 60_000
    return when {
        hours > 0 -> "${hours}ч ${minutes}м"
        else      -> "${minutes}м"
    }
}

/**
 * The order of the branches matters. Checking 11..19 first makes 11, 12 and 111 give "дней"
 * instead of falling through to the last-digit rules. After that, 21 (21 % 10 == 1) gives "день",
 * 23 gives "дня" and 25 falls to the else branch, "дней".
 */
private fun pluralDays(days: Int): String = when {
    days % 100 in 11..19 -> "дней"
    days % 10 == 1       -> "день"
    days % 10 in 2..4    -> "дня"
    else                 -> "дней"
}
