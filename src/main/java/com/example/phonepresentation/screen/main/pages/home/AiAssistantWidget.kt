/*
 * Shows the series updates the user has not dismissed, either as a floating card or, when
 * minimised, as a round badge, and draws nothing once no update is left. The caller holds all
 * state: the list, the dismissed ids, the minimised flag and the auto-shown flag all arrive as
 * parameters. Each user action only calls back through onMinimize, onExpand, onDismiss with the
 * movie id, or onMovieClick, so the widget changes only when the caller passes new values. The
 * order is fixed: filter first, then the one-time onMarkShown report, then one of the two layouts.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.MovieModel
import com.example.domain.model.SeriesUpdateInfo
import com.example.phonepresentation.obsidian.palette.palette

/**
 * Floating assistant of the home page: the series in "continue watching" that have a new season or
 * episode. It opens by itself the first time there is something to tell (then reports
 * [onMarkShown]), can be minimised to a round button and expanded again; each entry opens its
 * series or is dismissed for good.
 */
@Composable
fun AiAssistantWidget(
    seriesUpdates: List<SeriesUpdateInfo>,
    dismissed: Set<Long>,
    minimized: Boolean,
    hasAutoShown: Boolean,
    onMovieClick: (MovieModel) -> Unit,
    onDismiss: (Long) -> Unit,
    onMinimize: () -> Unit,
    onExpand: () -> Unit,
    onMarkShown: () -> Unit,
) {
    // Dismissal is keyed by movie id, so an update whose id is in dismissed stays hidden even
    // while the list still holds it; entries that share an id are kept or dropped together.
    val visible = seriesUpdates.filter { it.movie.id !in dismissed }
    // Returning here, before LaunchedEffect, means onMarkShown is never reported while the list is
    // empty or fully dismissed.
    if (visible.isEmpty()) return

    // Keyed on both flags, so the effect runs again when either changes, for example after the
    // caller expands a minimised widget. onMarkShown fires only while the card is expanded and not
    // yet marked; once the caller sets hasAutoShown, it stops firing.
    LaunchedEffect(minimized, hasAutoShown) {
        if (!minimized && !hasAutoShown) onMarkShown()
    }

    // Minimised layout: a 52 dp accent circle, and a tap anywhere on it calls onExpand.
    if (minimized) {
        Box(
            modifier = Modifier.size(52.dp).clip(CircleShape).background(palette.accent).clickable(onClick = onExpand),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.AutoAwesome, contentDescription = "Новые серии", tint = Color.Black)
            // The badge counts the visible entries, not all updates: 3 updates with 1 dismissed
            // show "2".
            Text(
                text = visible.size.toString(),
                modifier = Modifier.align(Alignment.TopEnd).background(palette.surface, CircleShape).padding(horizontal = 5.dp),
                color = palette.textPrimary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Return so the expanded card is not drawn under the badge.
        return
    }

    Column(
        modifier = Modifier
            .width(260.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(palette.elevatedSurface)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.AutoAwesome, contentDescription = null, tint = palette.accent, modifier = Modifier.size(18.dp))
            Text(
                text = "Вышли новые серии",
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                color = palette.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Minimising only reports to the caller; the card stays on screen until minimized
            // comes back true.
            IconButton(onClick = onMinimize, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Свернуть", tint = palette.textSecondary)
            }
        }
        // One row for each visible update, in the caller's order; tapping a row passes its movie
        // to onMovieClick.
        visible.forEach { info ->
            Row(
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { onMovieClick(info.movie) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(info.movie.title, color = palette.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Season and episode are each optional, and only the present parts are joined
                    // with " · ". Season 2 with episode 5 gives "Сезон 2 · Серия 5"; episode 5
                    // alone gives "Серия 5".
                    val detail = listOfNotNull(
                        info.latestSeason?.let { "Сезон $it" },
                        info.latestEpisode?.let { "Серия $it" },
                    ).joinToString(" · ")
                    // With neither number, the detail line is left out instead of drawing an empty
                    // Text.
                    if (detail.isNotEmpty()) Text(detail, color = palette.accent, fontSize = 11.sp)
                }
                // Dismiss only sends the movie id; the row disappears once the caller adds that id
                // to dismissed.
                IconButton(onClick = { onDismiss(info.movie.id) }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = "Скрыть", tint = palette.textSecondary, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}
