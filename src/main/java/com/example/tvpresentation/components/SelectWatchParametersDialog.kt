/*
 * Shows a modal picker for quality, season, episode and translation, and hands the choices to
 * navigateToPlayerScreen when the watch button is pressed. Each group is drawn by SelectComponent,
 * which keeps its own checked index and reports clicks through onSelect, while the dialog keeps
 * the matching index in its own state. Season and episode come in as 1-based numbers, are held as
 * 0-based indices, and go back out 1-based. Quality and translation stay list indices throughout.
 */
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
    season: Int,
    episode: Int,
    translatorIndex: Int,
    navigateToPlayerScreen: (qualityIndex: Int, season: Int, episode: Int, translatorIndex: Int) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Each starts on the index SelectComponent pre-checks without calling onSelect, so an untouched
    // selector keeps the current season, episode and translation, and the first quality.
    var selectedQuality by remember { mutableIntStateOf(0) }
    // The 1-based season number becomes a list index: season 2 gives index 1, the second radio
    // button. A season of 0 gives -1, which matches no button.
    var selectedSeason by remember { mutableIntStateOf(season - 1) }
    var selectedEpisode by remember { mutableIntStateOf(episode - 1) }
    // translatorIndex is already a list index, so it is used unchanged.
    var selectedTranslator by remember { mutableIntStateOf(translatorIndex) }

    Dialog(onDismissRequest = { onDismissRequest() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.background, shape = RoundedCornerShape(20.dp))
                .verticalScroll(rememberScrollState())
                .padding(100.dp)
        ) {
            // No selectedIndex is passed, so the first quality shows as checked, matching
            // selectedQuality's start of 0.
            SelectComponent(
                title = "Качество",
                items = quality,
                onSelect = { selectedQuality = it }
            )

            // Labels start at 1: seasonCount 3 gives "1", "2", "3", and the chosen index is one
            // less than its label's number. A count of zero or less yields an empty list and no
            // group.
            val seasonList = buildList {
                repeat(seasonCount) {
                    add((it + 1).toString())
                }
            }

            if (seasonList.isNotEmpty()) SelectComponent(
                title = "Сезон",
                items = seasonList,
                selectedIndex = selectedSeason,
                onSelect = { selectedSeason = it }
            )

            // Built the same way as seasonList, with one label per episode from 1 to episodeCount.
            val episodeList = buildList {
                repeat(episodeCount) {
                    add((it + 1).toString())
                }
            }

            if (episodeList.isNotEmpty()) SelectComponent(
                title = "Эпизод",
                items = episodeList,
                selectedIndex = selectedEpisode,
                onSelect = { selectedEpisode = it }
            )

            // Unlike season and episode, this group is drawn even when the translator list is
            // empty, and then shows only its title.
            SelectComponent(
                title = "Озвучка",
                items = translator,
                selectedIndex = selectedTranslator,
                onSelect = { selectedTranslator = it }
            )

            // Indices go back to 1-based numbers: a chosen season index of 1 sends season 2.
            // Quality and translator are sent as indices into their lists.
            Button(onClick = { navigateToPlayerScreen(selectedQuality, selectedSeason + 1, selectedEpisode + 1, selectedTranslator) }) {
                Text(text = "Смотреть")
            }
        }
    }
}

/**
 * Draws a titled card of radio buttons, one per item, with at most one of them checked. Because
 * remember has no key, a later change to selectedIndex from the caller does not move the check.
 */
@Composable
fun SelectComponent(
    title: String,
    items: List<String>,
    selectedIndex: Int = 0,
    onSelect: (Int) -> Unit
) {
    // Starts at selectedIndex, so that item shows as checked before any click. With an empty items
    // list, nothing is shown as checked.
    var selected by remember { mutableIntStateOf(selectedIndex) }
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
                // onSelect tells the caller which index was clicked. Setting selected is what
                // redraws this group, since the caller's state is not read back here.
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
