/*
 * Shows a modal bottom sheet where the user picks a category, a genre, a rating range, a set of
 * countries and a year range. Each choice lives in remembered local state until the apply button
 * packs them into a FilterState and passes it to onApply. The private FilterDropdown, FilterChip
 * and SectionLabel composables draw the controls and write back only through lambdas from
 * FilterSheet, so all selection state stays in FilterSheet. Dismissing through the sheet or the
 * close icon calls onDismiss without onApply, so unapplied edits are never reported.
 */
package com.example.phonepresentation.obsidian.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.phonepresentation.obsidian.palette.palette

/**
 * The leading empty string means no genre filter. It is stored as "" in state, and the dropdown's
 * display lambda turns it into the placeholder label, so it must stay the first, unique empty
 * entry.
 */
private val GENRE_DISPLAY_LIST = listOf(
    "", "Комедии", "Боевики", "Приключения", "Детективы", "Драма",
    "Исторические", "Криминальные", "Мелодрамы", "Триллеры",
    "Фантастические", "Ужасы", "Документальные", "Военные",
    "Семейные", "Спортивные", "Вестерн", "Фэнтези"
)
/**
 * Follows the same convention as the genre list: the leading "" stands for any category and is
 * shown through the display lambda.
 */
private val CATEGORY_DISPLAY_LIST = listOf("", "Фильмы", "Сериалы", "Мультфильмы", "Мультсериалы", "Аниме", "Аниме-сериалы", "TV-шоу")
/**
 * Chip labels, stored verbatim in the countries set when selected. Their order here affects only
 * the order in which chips are laid out.
 */
private val COUNTRIES = listOf("США", "Россия", "Германия", "Франция", "Великобритания", "Канада", "Япония")

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FilterSheet(
    onDismiss: () -> Unit,
    onApply: (FilterState) -> Unit
) {
    // This state is remembered per composition, so it returns to these defaults whenever the sheet
    // leaves composition and is shown again. Nothing is read back from an earlier FilterState.
    var category   by remember { mutableStateOf("") }
    var genre      by remember { mutableStateOf("") }
    // The default spans the whole slider range of 0..10, which activeCount and the rating label
    // treat as no rating restriction.
    var ratingRange by remember { mutableStateOf(0f..10f) }
    var countries  by remember { mutableStateOf(setOf<String>()) }
    // The reset button and activeCount compare against these exact bounds, so changing the default
    // here means changing it in both places too.
    var yearRange  by remember { mutableStateOf(1980f..2026f) }

    // Counts one for each non-empty dropdown, one for each selected country, one if rating is
    // narrowed and one if year differs from its default. Example: a genre set, two countries,
    // rating 5..10 and default years gives 1+2+1+0 = 4, so the button reads "Применить (4)".
    val activeCount = listOf(category, genre).count { it.isNotEmpty() } +
        countries.size +
        (if (ratingRange.start > 0f || ratingRange.endInclusive < 10f) 1 else 0) +
        (if (yearRange.start != 1980f || yearRange.endInclusive < 2026f) 1 else 0)

    // The drag handle is replaced by a small rounded bar, and onDismissRequest goes straight to
    // the caller's onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = palette.surface,
        dragHandle = {
            Box(
                Modifier
                    .padding(vertical = 12.dp)
                    .width(40.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(palette.chipBorder)
            )
        },
    ) {
        // The scroll modifier comes before padding, so the padding sits inside the scrolled
        // content and the last buttons keep their bottom gap when scrolled to the end.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
        ) {
            // Header
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Фильтры", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // Uses the same onDismiss as the sheet's own dismiss request, so closing by icon
                // and by swipe behave identically.
                Icon(
                    Icons.Default.Close, "Закрыть",
                    modifier = Modifier.size(22.dp).clickable(onClick = onDismiss),
                    tint = palette.textSecondary
                )
            }

            // ── Категория ─────────────────────────────────────────
            SectionLabel("КАТЕГОРИЯ")
            Spacer(Modifier.height(8.dp))
            // The display label is passed as selected, not the raw value. FilterDropdown marks the
            // active row by comparing it with display(opt), so the placeholder here must match
            // what display returns for "".
            FilterDropdown(
                selected = category.ifEmpty { "Все" },
                options = CATEGORY_DISPLAY_LIST,
                display = { it.ifEmpty { "Все" } },
                onSelect = { category = it }
            )

            Spacer(Modifier.height(20.dp))

            // ── Жанр ──────────────────────────────────────────────
            SectionLabel("ЖАНР")
            Spacer(Modifier.height(8.dp))
            FilterDropdown(
                selected = genre.ifEmpty { "Любой" },
                options = GENRE_DISPLAY_LIST,
                display = { it.ifEmpty { "Любой" } },
                onSelect = { genre = it }
            )

            Spacer(Modifier.height(20.dp))

            // ── Рейтинг ───────────────────────────────────────────
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("РЕЙТИНГ КП")
                // Shows the placeholder only at exactly 0..10. Otherwise it truncates with toInt,
                // e.g. 3.0..8.0 shows "3 – 8".
                Text(
                    if (ratingRange.start == 0f && ratingRange.endInclusive == 10f) "Любой"
                    else "${ratingRange.start.toInt()} – ${ratingRange.endInclusive.toInt()}",
                    color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(6.dp))
            // Nine steps split 0..10 into ten equal intervals, so both thumbs snap to whole
            // numbers 0 through 10 and the toInt label never drops a fraction.
            RangeSlider(
                value      = ratingRange,
                onValueChange = { ratingRange = it },
                valueRange = 0f..10f,
                steps      = 9,
                colors     = SliderDefaults.colors(
                    thumbColor         = palette.accent,
                    activeTrackColor   = palette.accent,
                    inactiveTrackColor = palette.elevatedSurface
                )
            )

            Spacer(Modifier.height(20.dp))

            // ── Страна ────────────────────────────────────────────
            SectionLabel("СТРАНА")
            Spacer(Modifier.height(10.dp))
            FlowRow(
                modifier             = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement   = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip reads its selection from the current set on every recomposition, so
                // toggling one chip restyles it immediately.
                COUNTRIES.forEach { c ->
                    val sel = c in countries
                    FilterChip(c, sel) {
                        // A new immutable set replaces the old one instead of being mutated, which
                        // is what makes the state assignment trigger recomposition. The set form
                        // also keeps a country from being added twice.
                        countries = if (sel) countries - c else countries + c
                    }
                }
            }

            Spacer(Modifier.height(20.dp))

            // ── Год ───────────────────────────────────────────────
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("ГОД")
                // The year label always shows numbers, with no placeholder for the unrestricted
                // case.
                Text(
                    "${yearRange.start.toInt()} – ${yearRange.endInclusive.toInt()}",
                    color = palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(6.dp))
            // Without steps, the year thumbs move continuously. The label truncates, so 1995.7
            // shows as 1995, while FilterState receives the unrounded float.
            RangeSlider(
                value      = yearRange,
                onValueChange = { yearRange = it },
                valueRange = 1970f..2026f,
                colors     = SliderDefaults.colors(
                    thumbColor         = palette.accent,
                    activeTrackColor   = palette.accent,
                    inactiveTrackColor = palette.elevatedSurface
                )
            )

            Spacer(Modifier.height(28.dp))

            // ── Кнопки ────────────────────────────────────────────
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Reset only restores local state. It neither calls onApply nor dismisses the
                // sheet, so the caller sees nothing until apply is pressed.
                OutlinedButton(
                    onClick = {
                        category    = ""; genre = ""; ratingRange = 0f..10f
                        countries   = emptySet(); yearRange = 1980f..2026f
                    },
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape    = RoundedCornerShape(12.dp),
                    colors   = ButtonDefaults.outlinedButtonColors(contentColor = palette.textPrimary),
                    border   = BorderStroke(1.dp, palette.textSecondary.copy(alpha = 0.4f))
                ) { Text("Сбросить") }

                // Sends a snapshot of the current values and leaves the sheet open. Closing it
                // after applying is up to the caller. Rating and year bounds go out as raw floats.
                Button(
                    onClick = {
                        onApply(
                            FilterState(
                                selectedCategory = category,
                                selectedGenre = genre,
                                ratingFrom   = ratingRange.start,
                                ratingTo     = ratingRange.endInclusive,
                                selectedCountries = countries,
                                yearFrom     = yearRange.start,
                                yearTo       = yearRange.endInclusive
                            )
                        )
                    },
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape    = RoundedCornerShape(12.dp),
                    colors   = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = Color.Black)
                ) {
                    // The count is appended only when at least one filter differs from its
                    // default.
                    Text(
                        if (activeCount > 0) "Применить ($activeCount)" else "Применить",
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Draws an inline list that expands below the trigger instead of a popup. Each instance keeps its
 * own expanded flag, so the category and genre dropdowns open and close independently.
 */
@Composable
private fun FilterDropdown(
    selected: String,
    options: List<String>,
    display: (String) -> String,
    onSelect: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Turns the arrow from 0 to 180 degrees as the list opens, and back as it closes, animating
    // between the two.
    val arrowRotation by animateFloatAsState(if (expanded) 180f else 0f, label = "arrow")
    val borderColor = if (expanded) palette.accent else palette.chipBorder
    // When expanded, only the top corners are rounded, so the trigger joins the list below, whose
    // bottom corners are rounded. Together they form one outlined box.
    val shape = if (expanded) RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
               else RoundedCornerShape(10.dp)

    Column {
        // Trigger
        Row(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(palette.elevatedSurface)
                .border(1.dp, borderColor, shape)
                .clickable { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                selected,
                color         = if (expanded) palette.accent else palette.textPrimary,
                fontSize      = 14.sp,
                fontWeight    = if (expanded) FontWeight.SemiBold else FontWeight.Normal
            )
            Icon(
                Icons.Default.KeyboardArrowDown, null,
                Modifier.size(20.dp).rotate(arrowRotation),
                tint = if (expanded) palette.accent else palette.textSecondary
            )
        }

        // Items
        AnimatedVisibility(expanded, enter = expandVertically(), exit = shrinkVertically()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
                    .background(palette.elevatedSurface)
                    .border(1.dp, palette.accent, RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp))
            ) {
                HorizontalDivider(thickness = 1.dp, color = palette.chipBorder)
                options.forEach { opt ->
                    val label  = display(opt)
                    // Compares display labels rather than raw options, which is why an empty
                    // option counts as active when the placeholder label is passed as selected.
                    val isActive = selected == label
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(opt); expanded = false }
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment     = Alignment.CenterVertically
                    ) {
                        Text(
                            label,
                            color      = if (isActive) palette.accent else palette.textPrimary,
                            fontSize   = 14.sp,
                            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal
                        )
                        // The check mark appears only on the row whose label matches selected.
                        if (isActive)
                            Icon(Icons.Default.Check, null, Modifier.size(16.dp), tint = palette.accent)
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    // Small, widely spaced secondary text used as the heading above each control group.
    Text(text, color = palette.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

@Composable
private fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so both the fill and the click ripple stay
    // inside the rounded pill. The selected state swaps the fill, border and text colour together.
    Box(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) palette.accent else palette.elevatedSurface)
            .border(1.dp, if (selected) palette.accent else palette.chipBorder, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text,
            color      = if (selected) Color.Black else palette.textPrimary,
            fontSize   = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}
