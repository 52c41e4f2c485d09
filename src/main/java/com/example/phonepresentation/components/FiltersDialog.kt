/*
 * Shows a modal bottom sheet of movie filters (genre chips, a year range slider and a KP rating
 * range slider) and reports the chosen values to the caller as strings through callbacks. The
 * caller's current selections seed local temporary state, and the user edits that state freely.
 * Only the Apply and Reset buttons push values out through the onSelect callbacks, so closing the
 * sheet any other way reports nothing. Apply and Reset map slider ends to dash placeholders, and
 * on the next open those placeholders parse back to the slider bounds. FiltersDialog is a thin
 * wrapper that delegates to FiltersBottomSheet with the default sheet state.
 */
package com.example.phonepresentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SheetState
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette
import kotlin.math.roundToInt

/**
 * These are the chip labels in display order; a label is also the exact string passed to
 * onSelectGenre, and the chip list has no "Все" entry, which stands for no genre filter.
 */
private val GENRES = listOf(
    "Комедии", "Боевики", "Приключения", "Детективы", "Драма", "Исторические",
    "Криминальные", "Мелодрамы", "Триллеры", "Фантастические", "Ужасы",
    "Документальные", "Военные", "Семейные", "Спортивные", "Вестерн", "Фэнтези",
)

/**
 * The sheet state defaults to one that skips the half-expanded stop, so the sheet opens fully.
 * onSelectCategory and selectedCategory are accepted but not read here.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FiltersBottomSheet(
    onDismissRequest: () -> Unit,
    onSelectCategory: (String) -> Unit,
    onSelectGenre: (String) -> Unit,
    onSelectKpIdFrom: (String) -> Unit,
    onSelectKpIdTo: (String) -> Unit,
    onSelectYearFrom: (String) -> Unit,
    onSelectYearTo: (String) -> Unit,
    selectedCategory: String,
    selectedGenre: String,
    selectedKpFrom: String,
    selectedKpTo: String,
    selectedYearFrom: String,
    selectedYearTo: String,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
) {
    // ── Local state ───────────────────────────────────────────────────────────
    var tempGenre   by remember(selectedGenre)   { mutableStateOf(selectedGenre) }

    // Any string that is not a number falls back to the slider bound, so the "—" written by Apply
    // reads as 1980 or 2026 on the next open. For example, selectedYearFrom "—" and selectedYearTo
    // "2010" give 1980f..2010f.
    val initYearFrom = selectedYearFrom.toFloatOrNull() ?: 1980f
    val initYearTo   = selectedYearTo.toFloatOrNull()   ?: 2026f
    // The state is keyed on both incoming year strings, so a new selection from the caller resets
    // the slider, while recompositions with the same strings keep the user's unapplied drag.
    var tempYearRange by remember(selectedYearFrom, selectedYearTo) {
        mutableStateOf(initYearFrom..initYearTo)
    }

    // The "-" placeholder and any other non-numeric text parse to null, so the range falls back to
    // the full 0f..10f.
    val initKpFrom = selectedKpFrom.toFloatOrNull() ?: 0f
    val initKpTo   = selectedKpTo.toFloatOrNull()   ?: 10f
    // This works like the year range: keying on both strings reinitialises the slider only when
    // the caller's KP bounds change.
    var tempKpRange by remember(selectedKpFrom, selectedKpTo) {
        mutableStateOf(initKpFrom..initKpTo)
    }

    // Both a swipe-down or outside tap on the sheet and the close icon end in onDismissRequest
    // without calling any onSelect callback, which leaves the caller's filters unchanged.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = palette.elevatedSurface,
        contentColor = palette.textPrimary,
        // ── Handle ────────────────────────────────────────────────────────────
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(vertical = 12.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(palette.chipBorder),
            )
        },
    ) {
        // The content scrolls vertically so that the buttons at the bottom stay reachable when the
        // chips wrap onto many rows on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // ── Header ────────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Фильтры",
                    color = palette.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The close icon is clipped before clickable so that the press ripple follows the
                // rounded corners. Its content description is null, so screen readers get no label
                // for it.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onDismissRequest)
                        .padding(4.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = palette.textSecondary,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── Жанр ──────────────────────────────────────────────────────────
            FilterSectionLabel("ЖАНР")
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Selection is derived on each recomposition from tempGenre, so at most one chip
                // is highlighted, and none is highlighted when tempGenre is "Все" or a value not
                // in GENRES.
                GENRES.forEach { genre ->
                    val selected = tempGenre == genre
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (selected) palette.chipAccent.copy(alpha = 0.15f)
                                else palette.backgroundCard
                            )
                            .border(
                                1.dp,
                                if (selected) palette.chipAccent else Color.White.copy(alpha = 0.1f),
                                RoundedCornerShape(10.dp)
                            )
                            .clickable { tempGenre = if (tempGenre == genre) "Все" else genre }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                    ) {
                        Text(
                            genre,
                            color = if (selected) palette.chipAccent else palette.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))

            // ── Год ───────────────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilterSectionLabelInline("ГОД")
                // Both thumbs are rounded for display; with the step setting below they already
                // sit on whole years.
                Text(
                    "${tempYearRange.start.roundToInt()} – ${tempYearRange.endInclusive.roundToInt()}",
                    color = palette.chipAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // With 45 steps the range 1980..2026 is split into 46 equal intervals of one year
            // each, so every stop is a whole year.
            RangeSlider(
                value = tempYearRange,
                onValueChange = { tempYearRange = it },
                valueRange = 1980f..2026f,
                steps = 45,
                colors = SliderDefaults.colors(
                    thumbColor = palette.chipAccent,
                    activeTrackColor = palette.chipAccent,
                    inactiveTrackColor = palette.chipBorder,
                ),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            )

            Spacer(Modifier.height(16.dp))

            // ── Рейтинг KP ────────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilterSectionLabelInline("РЕЙТИНГ КП")
                // A lower thumb at exactly 0 is shown as "любой"; otherwise both ends are
                // formatted with no decimals using the default locale.
                Text(
                    "${if (tempKpRange.start == 0f) "любой" else String.format("%.0f", tempKpRange.start)} – ${String.format("%.0f", tempKpRange.endInclusive)}",
                    color = palette.chipAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // With 9 steps the range 0..10 is split into 10 intervals, so the thumbs snap to whole
            // rating points and the exact float comparisons with 0f and 10f used elsewhere hold.
            RangeSlider(
                value = tempKpRange,
                onValueChange = { tempKpRange = it },
                valueRange = 0f..10f,
                steps = 9,
                colors = SliderDefaults.colors(
                    thumbColor = palette.chipAccent,
                    activeTrackColor = palette.chipAccent,
                    inactiveTrackColor = palette.chipBorder,
                ),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            )

            Spacer(Modifier.height(28.dp))

            // ── Buttons ───────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Reset
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.backgroundCard)
                        .border(1.dp, palette.chipBorder, RoundedCornerShape(14.dp))
                        .clickable {
                            // Resetting the temporary state first makes the sheet show defaults
                            // right away, because the parent's new strings may or may not change
                            // the remember keys.
                            tempGenre     = "Все"
                            tempYearRange = 1980f..2026f
                            tempKpRange   = 0f..10f
                            onSelectGenre("Все")
                            // Reset sends the literal years "1980" and "2026", while Apply sends
                            // "—" for a year at a bound; both parse back to the same slider range
                            // on the next open.
                            onSelectYearFrom("1980")
                            onSelectYearTo("2026")
                            // The rating bounds are reported as the "-" placeholder, which is the
                            // same value Apply sends for an untouched rating end. Reset does not
                            // call onDismissRequest, so the sheet stays open.
                            onSelectKpIdFrom("-")
                            onSelectKpIdTo("-")
                        }
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Сбросить", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }

                // Apply
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.chipAccent)
                        .clickable {
                            // Apply passes the genre as is, so "Все" reaches the caller when no
                            // chip is selected.
                            onSelectGenre(tempGenre)
                            // A year at the slider bound becomes the em dash. For example, a range
                            // of 1980f..2015f sends "—" as the start and "2015" as the end.
                            onSelectYearFrom(if (tempYearRange.start.roundToInt() == 1980) "—" else tempYearRange.start.roundToInt().toString())
                            onSelectYearTo(if (tempYearRange.endInclusive.roundToInt() == 2026) "—" else tempYearRange.endInclusive.roundToInt().toString())
                            // A rating at the bound becomes a hyphen rather than the em dash used
                            // for years. For example, 3f..10f sends "3" as the start and "-" as
                            // the end.
                            onSelectKpIdFrom(if (tempKpRange.start == 0f) "-" else String.format("%.0f", tempKpRange.start))
                            onSelectKpIdTo(if (tempKpRange.endInclusive == 10f) "-" else String.format("%.0f", tempKpRange.endInclusive))
                            // Dismissal comes last, so the caller has received every filter value
                            // before it handles the close.
                            onDismissRequest()
                        }
                        .padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label uses a fixed dark color instead of a palette color, to contrast
                    // with the chipAccent background.
                    Text("Применить", color = Color(0xFF0B0E14), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
// ── Small helpers ─────────────────────────────────────────────────────────────

@Composable
private fun FilterSectionLabel(text: String) {
    // The section label sits on its own line with a 10 dp gap below it, for use above a full-width
    // block such as the genre chips.
    Text(
        text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp),
        color = palette.textSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.08.sp,
    )
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun FilterSectionLabelInline(text: String) {
    // The inline label has no padding or spacer, because it shares a Row with the value text and
    // takes the Row's horizontal padding.
    Text(
        text,
        color = palette.textSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.08.sp,
    )
}

/**
 * This public entry point forwards every argument unchanged and relies on FiltersBottomSheet's
 * default fully expanded sheet state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FiltersDialog(
    onDismissRequest: () -> Unit,
    onSelectCategory: (String) -> Unit,
    onSelectGenre: (String) -> Unit,
    onSelectKpIdFrom: (String) -> Unit,
    onSelectKpIdTo: (String) -> Unit,
    onSelectYearFrom: (String) -> Unit,
    onSelectYearTo: (String) -> Unit,
    selectedCategory: String,
    selectedGenre: String,
    selectedKpFrom: String,
    selectedKpTo: String,
    selectedYearFrom: String,
    selectedYearTo: String,
) = FiltersBottomSheet(
    onDismissRequest = onDismissRequest,
    onSelectCategory = onSelectCategory,
    onSelectGenre = onSelectGenre,
    onSelectKpIdFrom = onSelectKpIdFrom,
    onSelectKpIdTo = onSelectKpIdTo,
    onSelectYearFrom = onSelectYearFrom,
    onSelectYearTo = onSelectYearTo,
    selectedCategory = selectedCategory,
    selectedGenre = selectedGenre,
    selectedKpFrom = selectedKpFrom,
    selectedKpTo = selectedKpTo,
    selectedYearFrom = selectedYearFrom,
    selectedYearTo = selectedYearTo,
)
