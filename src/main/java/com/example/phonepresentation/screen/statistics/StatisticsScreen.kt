/*
 * Shows the user's watch statistics from two view-model flows, the streak and the stats, as up to
 * four cards in a lazy list. Each card sits in its own item, which renders nothing while its data
 * is null or, for genres, empty, so cards appear as their data arrives. Durations are formatted by
 * formatDuration and the day word by pluralDays, and the statsCard modifier gives every card the
 * same shape and colours.
 */
package com.example.phonepresentation.screen.statistics

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import com.example.domain.model.WatchStats
import com.example.domain.model.WatchStreak
import com.example.phonepresentation.palette
import org.koin.androidx.compose.koinViewModel

/** One shape for clip, background and border of every card. */
private val statsCardShape = RoundedCornerShape(12.dp)

/**
 * Watch statistics: the streak, time watched (total, month, week), completed titles and the top
 * genres. Each card appears once its figures have loaded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatisticsScreen(
    onBack: () -> Unit,
    model: StatisticsScreenViewModel = koinViewModel(),
) {
    // Both values are nullable; null hides every card that depends on that flow.
    val stats: WatchStats? by model.stats.collectAsState()
    val streak: WatchStreak? by model.streak.collectAsState()

    // System back goes to the same onBack as the toolbar button.
    BackHandler(onBack = onBack)

    // The list's content padding adds the Scaffold's top and bottom insets, so the first card
    // clears the top bar and the last one clears the bottom edge.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsStatisticsScreenKt.lambda1,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsStatisticsScreenKt.lambda2)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = palette.background),
            )
        },
        containerColor = palette.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = padding.calculateTopPadding() + 8.dp,
                end = 16.dp,
                bottom = padding.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The streak card shows only for a streak of at least one day.
            item {
                // A streak of 0 days is hidden even when longestDays is positive.
                streak?.takeIf { it.currentDays > 0 }?.let { s ->
                    Row(
                        modifier = Modifier.statsCard(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("🔥", fontSize = 30.sp)
                        Column {
                            // The number and the day word combine, so 3 days gives "3 дня подряд"
                            // and 5 days gives "5 дней подряд".
                            Text(
                                "${s.currentDays} ${pluralDays(s.currentDays)} подряд",
                                color = Color(0xFFFF6B35),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // The record line appears only when the longest streak is greater than
                            // the current one; equal values would just repeat the same number.
                            if (s.longestDays > s.currentDays) {
                                Text("Рекорд: ${s.longestDays} дн.", color = palette.textSecondary, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }

            item {
                // This card appears once stats is non-null, even if every figure is zero, in which
                // case each figure shows "0м".
                stats?.let { s ->
                    Column(modifier = Modifier.statsCard()) {
                        Text("Время за экраном", color = palette.chipAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            StatItem("Всего", formatDuration(s.totalWatchedMs))
                            StatItem("Месяц", formatDuration(s.monthWatchedMs))
                            StatItem("Неделя", formatDuration(s.weekWatchedMs))
                        }
                    }
                }
            }

            item {
                stats?.let { s ->
                    Row(modifier = Modifier.statsCard(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${s.completedMovies}", color = palette.chipAccent, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text("просмотрено фильмов", color = Color.White, fontSize = 14.sp)
                            // A daily record of zero hides the record line, leaving only the
                            // count.
                            if (s.dailyRecordMs > 0L) {
                                Text("Рекорд за день: ${formatDuration(s.dailyRecordMs)}", color = palette.textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }

            item {
                // An empty topGenres hides the whole card, so its heading never shows without
                // rows.
                stats?.takeIf { it.topGenres.isNotEmpty() }?.let { s ->
                    Column(modifier = Modifier.statsCard()) {
                        Text("Любимые жанры", color = palette.chipAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        // Each entry is destructured into a genre and a count and numbered from 1
                        // in list order, so the first entry reads "1. genre".
                        s.topGenres.forEachIndexed { index, (genre, count) ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text("${index + 1}. $genre", color = Color.White, fontSize = 14.sp)
                                Text("$count", color = palette.textSecondary, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Order matters: clip comes before background and border so the fill and the outline follow the
 * rounded corners, and padding comes last so the spacing falls inside the border.
 */
private fun Modifier.statsCard(): Modifier =
    fillMaxWidth()
        .clip(statsCardShape)
        .background(palette.chipBg, statsCardShape)
        .border(1.dp, palette.chipBorder, statsCardShape)
        .padding(16.dp)

/**
 * Draws one figure in bold, with its label under it, centred in a column.
 */
@Composable
private fun StatItem(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(label, color = palette.textSecondary, fontSize = 12.sp)
    }
}

/** Whole minutes, with hours when there are any: 5_400_000 ms gives "1ч 30м". */
private fun formatDuration(ms: Long): String {
    // Integer division drops the remainder: 5_399_999 ms gives 1 hour and 29 minutes, and anything
    // under a minute gives "0м".
    val hours = ms / 3_600_000
    val minutes = (ms % 3_600_000) / 60_000
    // Minutes are printed even when they are zero once there are hours, so 3_600_000 ms gives "1ч
    // 0м".
    return if (hours > 0) "${hours}ч ${minutes}м" else "${minutes}м"
}

/** Russian plural of "day": 1 and 21 give "день", 3 gives "дня", 5 and 12 give "дней". */
private fun pluralDays(days: Int): String = when {
    // Checked first so that numbers ending in 11 to 19 take "дней" even when they end in 1: 11 and
    // 111 both give "дней".
    days % 100 in 11..19 -> "дней"
    days % 10 == 1 -> "день"
    // Endings 2 to 4 take "дня", as in 22 giving "дня"; 12 to 14 never reach this branch because
    // the first case catches them.
    days % 10 in 2..4 -> "дня"
    else -> "дней"
}
