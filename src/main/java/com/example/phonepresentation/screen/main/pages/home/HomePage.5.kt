/*
 * Builds the recent-searches chip row for the home page search dropdown and the click handlers
 * around it. Movie selection and dismissal close the dropdown by writing false to the caller's
 * shared isSearchActive state. Chip taps and the clear link go to HomePageViewModel, which owns
 * the search text and history.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.domain.model.MovieModel
import com.example.phonepresentation.Palette
import kotlin.collections.take

/**
 * Clears the flag before calling onMovieSelected, so the dropdown is already marked closed when
 * selection handling runs; the id reaches the callback as a String, so id 42 arrives as "42".
 */
private fun movieItemClick(
    onMovieSelected: (String) -> Unit,
    item: MovieModel,
    isSearchActive: MutableState<Boolean>
) {
    isSearchActive.value = false
    onMovieSelected(
        item.id.toString()
    )
}

/**
 * Performs only the first step of movieItemClick, closing the dropdown without selecting anything.
 */
private fun hideDropdown(
    isSearchActive: MutableState<Boolean>
) {
    isSearchActive.value = false
}

/**
 * Draws only the list it is given and never reads history from the view model; a header with a
 * clear link sits above a single row of chips.
 */
@Composable
private fun recentSearchesItem(
    viewModel: HomePageViewModel,
    recentSearches: List<String>
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "Недавние",
                style = MaterialTheme.typography.labelSmall,
                color = Palette.textSecondary
            )
            // The weighted spacer takes all spare width, pushing the clear link to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = "Очистить",
                style = MaterialTheme.typography.labelSmall,
                color = Palette.chipAccent,
                modifier = Modifier.clickable { clearHistory(viewModel) }
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
        ) {
            // Only the ten most recent entries are shown as chips
            for (item in recentSearches.take(10)) {
                // Clip comes before background so the fill follows the rounded corners, and
                // clickable comes before padding so the padding is part of the tap area.
                Box(
                        contentAlignment = Alignment.TopStart,
                        modifier = Modifier
                            .clip(ChipShape)
                            .background(Palette.elevatedSurface.copy(alpha = 0.8f))
                            .border(1.dp, Palette.divider, ChipShape)
                            .clickable { searchChipClick(viewModel, item) }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    // With maxLines 1, a long query stays on one line and the chip grows wider
                    // instead of taller.
                    Text(
                        text = item,
                        fontSize = 12.sp,
                        color = Palette.textPrimary,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Clip and border use the same shape, so the outline follows the clipped corners.
 */
private val ChipShape = RoundedCornerShape(12.dp)
private fun clearHistory(
    viewModel: HomePageViewModel
) {
    viewModel.clearSearchHistory()
}

/**
 * Only replaces the search text; unlike movieItemClick, it leaves isSearchActive unchanged.
 */
private fun searchChipClick(
    viewModel: HomePageViewModel,
    text: String
) {
    viewModel.updateSearchText(text)
}
