/*
 * Shows achievements from a view model on a TV screen as a four-column grid of cards, headed by a
 * full-width title row. AchievementsPage collects the view model's achievements flow as state, so
 * each new list recomposes the grid, and every entry is drawn by TvAchievementCard. A card looks
 * up a drawable by the achievement's icon name and falls back to an emoji picked by
 * achievementEmoji from its type. Locked cards are dimmed and show a progress bar with a
 * current/target count, while unlocked ones show a received mark.
 */
package com.example.tvpresentation.screen.main.pages.achievements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.items
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.example.domain.model.Achievement
import com.example.domain.model.AchievementType
import com.example.phonepresentation.screen.achievements.AchievementsScreenViewModel
import com.example.tvpresentation.palette
import org.koin.androidx.compose.koinViewModel

@Composable
fun AchievementsPage(
    modifier: Modifier = Modifier,
    model: AchievementsScreenViewModel = koinViewModel(),
) {
    // The delegated state re-reads the flow's latest value on each recomposition, so the grid
    // follows list updates without manual refresh.
    val achievements by model.achievements.collectAsState()

    Box(modifier = modifier.fillMaxSize().background(palette.background)) {
        TvLazyVerticalGrid(
            columns = TvGridCells.Fixed(4),
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The span of 4 matches TvGridCells.Fixed(4), so the heading fills a whole row; if the
            // column count changes, this span must change with it.
            item(span = { TvGridItemSpan(4) }) {
                Text(
                    text = "Достижения",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            // Each achievement takes one cell, so with four columns, for example, nine
            // achievements fill two full rows and one cell of a third.
            items(achievements) { achievement ->
                TvAchievementCard(achievement)
            }
        }
    }
}

private val cardShape = RoundedCornerShape(10.dp)

@Composable
private fun TvAchievementCard(achievement: Achievement) {
    val context = LocalContext.current
    // 0 when no drawable with this name exists; an emoji is shown instead
    val iconResId = context.resources.getIdentifier(achievement.iconResName, "drawable", context.packageName)
    // Background and border come before graphicsLayer in the chain, so they stay fully opaque and
    // only the card's inner content is dimmed to 40% when locked.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(palette.chipBg, cardShape)
            .border(1.dp, palette.chipBorder, cardShape)
            .padding(12.dp)
            .graphicsLayer(alpha = if (achievement.isUnlocked) 1f else 0.4f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (iconResId != 0) {
            // Coil loads the drawable by its resource id, which the check above guarantees is
            // nonzero.
            AsyncImage(
                model = iconResId,
                contentDescription = achievement.title,
                modifier = Modifier.size(48.dp)
            )
        } else {
            Text(text = achievementEmoji(achievement.type), fontSize = 36.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = achievement.title,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = achievement.description,
            color = palette.textSecondary,
            fontSize = 10.sp
        )
        Spacer(Modifier.height(6.dp))
        if (!achievement.isUnlocked) {
            // The fraction is clamped to the bar's range, so 3 of 10 gives 0.3 while 12 of 10
            // gives 1.2, which is clamped to a full bar of 1.
            LinearProgressIndicator(
                progress = {
                    (achievement.progressCurrent / achievement.progressTarget.toFloat()).coerceIn(
                        0f,
                        1f
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                color = palette.chipAccent,
                trackColor = Color.White.copy(alpha = 0.1f)
            )
            Spacer(Modifier.height(3.dp))
            // The raw numbers are shown unclamped, so a count such as 12/10 can appear beside a
            // full bar.
            Text(
                text = "${achievement.progressCurrent}/${achievement.progressTarget}",
                color = palette.textSecondary,
                fontSize = 10.sp
            )
        } else {
            Text(
                text = "✓ Получено",
                color = palette.chipAccent,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The when has no else branch, so it compiles only while every AchievementType has an emoji here.
 */
private fun achievementEmoji(type: AchievementType): String = when (type) {
    AchievementType.MARATHONER -> "🏃"
    AchievementType.NIGHT_OWL -> "🌙"
    AchievementType.CINEPHILE -> "🎬"
    AchievementType.REGULAR_VIEWER -> "📅"
    AchievementType.EXPLORER -> "🌍"
}
