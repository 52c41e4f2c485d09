/*
 * Shows the user's achievements as a two-column grid of cards, backed by a view model whose
 * achievements state flow feeds the list. AchievementsScreen owns the scaffold, toolbar and back
 * handling, then hands each Achievement to AchievementCard. Each card looks up its icon drawable
 * by name at runtime, falls back to a per-type emoji from achievementEmoji, and shows either a
 * progress bar with counts or an earned label depending on isUnlocked.
 */
package com.example.phonepresentation.screen.achievements

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.domain.model.Achievement
import com.example.domain.model.AchievementType
import com.example.phonepresentation.palette
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AchievementsScreen(
    onBack: () -> Unit,
    model: AchievementsScreenViewModel = koinViewModel(),
) {
    // collectAsState subscribes for as long as the screen is composed, so each new list emitted by
    // the view model recomposes the grid below through state.value.
    val state = model.achievements.collectAsState()

    // Routes the system back gesture to the same callback as the toolbar arrow, so both ways of
    // leaving the screen behave the same.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Достижения") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = palette.background
                )
            )
        },
        containerColor = palette.background
    ) { topPadding ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 12.dp,
                top = topPadding.calculateTopPadding() + 8.dp,
                end = 12.dp,
                bottom = topPadding.calculateBottomPadding() + 12.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // No key is given, so cards are matched to items by position when the list changes.
            items(state.value) { achievement ->
                AchievementCard(achievement = achievement)
            }
        }
    }
}

/**
 * Draws one achievement inside a fixed-shape card, locked or unlocked.
 */
@Composable
fun AchievementCard(achievement: Achievement) {
    // getIdentifier resolves the name to a drawable id in this app's package while composing, on
    // every recomposition of the card.
    val context = LocalContext.current
    // 0 when the drawable does not exist; the emoji fallback is shown then
    val resId: Int = context.resources.getIdentifier(
        achievement.iconResName,
        "drawable",
        context.packageName
    )

    // An aspect ratio of 0.8 makes each card taller than wide, for example 160 dp wide gives 200
    // dp high. The graphicsLayer alpha fades the whole card, including its icon and text, to 40%
    // while it is locked.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.8f)
            .graphicsLayer(alpha = if (achievement.isUnlocked) 1f else 0.4f),
        colors = CardDefaults.cardColors(containerColor = palette.chipBg)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only a non-zero id is passed to the image loader. Any name that does not resolve
            // gets the emoji instead of an empty image slot.
            if (resId != 0) {
                AsyncImage(
                    model = resId,
                    contentDescription = achievement.title,
                    modifier = Modifier.size(56.dp)
                )
            } else {
                Text(
                    text = achievementEmoji(achievement.type),
                    fontSize = 44.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = achievement.title,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(0.85f)
            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = achievement.description,
                color = palette.textSecondary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(0.85f)
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Locked cards show progress. The bar fraction is current over target clamped to 0..1,
            // so 3 of 5 gives 0.6 and 7 of 5 gives a full bar. The value is given as a lambda, so
            // the indicator reads it when it draws.
            if (!achievement.isUnlocked) {
                LinearProgressIndicator(
                    progress = {
                        (achievement.progressCurrent.toFloat() / achievement.progressTarget)
                            .coerceIn(0f, 1f)
                    },
                    modifier = Modifier.fillMaxWidth(0.75f),
                    color = palette.chipAccent,
                    trackColor = palette.chipBg,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The counts are printed unclamped, so 7/5 can appear next to a full bar.
                Text(
                    text = "${achievement.progressCurrent}/${achievement.progressTarget}",
                    color = palette.textSecondary,
                    fontSize = 11.sp
                )
            } else {
                // Unlocked cards replace the bar and counts with a single accent-colored earned
                // label.
                Text(
                    text = "✓ Получено",
                    color = palette.chipAccent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * The when has no else branch, so adding a value to AchievementType stops this from compiling
 * until the new type gets an emoji.
 */
private fun achievementEmoji(type: AchievementType): String = when (type) {
    AchievementType.MARATHONER -> "🏃"
    AchievementType.NIGHT_OWL -> "🌙"
    AchievementType.CINEPHILE -> "🎬"
    AchievementType.REGULAR_VIEWER -> "📅"
    AchievementType.EXPLORER -> "🌍"
}
