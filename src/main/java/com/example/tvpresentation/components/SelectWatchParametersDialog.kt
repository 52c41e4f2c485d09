package com.example.tvpresentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.tvpresentation.palette

@Composable
fun SelectWatchParametersDialog(
    quality: List<String>,
    seasonCount: Int,
    episodeCount: Int,
    translator: List<String>,
    navigateToPlayerScreen: (qualityIndex: Int, season: Int, episode: Int, translatorIndex: Int) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Each starts at 0 because SelectComponent pre-checks its first item without calling onSelect,
    // so an untouched selector must already mean index 0.
    var selectedQuality by remember { mutableIntStateOf(0) }
    var selectedSeason by remember { mutableIntStateOf(0) }
    var selectedEpisode by remember { mutableIntStateOf(0) }
    var selectedTranslator by remember { mutableIntStateOf(0) }

    Dialog(onDismissRequest = { onDismissRequest() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.background, shape = RoundedCornerShape(20.dp))
                .verticalScroll(rememberScrollState())
                .padding(100.dp)
        ) {
            SelectComponent(
                title = "Качество",
                items = quality,
                onSelect = { selectedQuality = it }
            )

            // Labels are zero-based: seasonCount 3 gives "0", "1", "2", and the chosen index
            // equals its label's number. A count of zero or less yields an empty list and no
            // buttons.
            val seasonList = buildList {
                repeat(seasonCount) {
                    add(it.toString())
                }
            }

            SelectComponent(
                title = "Сезон",
                items = seasonList,
                onSelect = { selectedSeason = it }
            )

            val episodeList = buildList {
                repeat(episodeCount) {
                    add(it.toString())
                }
            }

            SelectComponent(
                title = "Эпизод",
                items = episodeList,
                onSelect = { selectedEpisode = it }
            )

            SelectComponent(
                title = "Озвучка",
                items = translator,
                onSelect = { selectedTranslator = it }
            )

            Button(onClick = { navigateToPlayerScreen(selectedQuality, selectedSeason, selectedEpisode, selectedTranslator) }) {
                Text(text = "Смотреть")
            }
        }
    }
}

/**
 * onSelect receives the position in items, not the item text.
 */
@Composable
fun SelectComponent(
    title: String,
    items: List<String>,
    onSelect: (Int) -> Unit
) {
    // Starts at 0, so the first item shows as checked before any click. With an empty items list,
    // nothing is shown as checked.
    var selected by remember { mutableIntStateOf(0) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.backgroundCard, RoundedCornerShape(20.dp))
            .padding(16.dp)
    ) {
        Text(
            text = title,
            color = palette.textSecondary,
            fontWeight = FontWeight.SemiBold
        )
        items.forEachIndexed { index, item ->
            Row() {
                RadioButton(
                    selected = selected == index,
                    onClick = {
                        onSelect(index)
                        selected = index
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = palette.primary)
                )
                Text(text = item, color = palette.textSecondary)
            }
        }
    }
}
