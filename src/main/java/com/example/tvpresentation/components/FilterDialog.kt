/*
 * Builds a horizontal row of six dropdown filters: category, genre, KP range and year range, each
 * drawn by FilterItem. Each FilterItem shows the value it is handed as a chip and opens a
 * focusable popup of its entries when the chip is clicked. Choosing an entry updates the chip at
 * once and reports the entry through the filter's callback. The selected values stay with the
 * caller and return as parameters on the next composition, so the two sides stay in step.
 */
package com.example.tvpresentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.example.tvpresentation.palette

import java.util.Calendar

/**
 * Corner shape shared by the closed chip and the popup panel, so the panel's outline matches the
 * chip it drops from.
 */
private val FilterChipShape = RoundedCornerShape(10.dp)
/**
 * Smaller rounding for the single rows inside the popup, so they sit inside the panel's 10dp
 * corners.
 */
private val FilterDropdownItemShape = RoundedCornerShape(8.dp)

/**
 * Stateless row of filters: every selected value arrives as a parameter and every change leaves
 * through its own callback. onDismissRequest is accepted but not used by any code shown here.
 */
@Composable
fun FiltersTab(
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
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {

        // Widths are fixed per filter; labels wider than the chip are cut off with an ellipsis
        // inside FilterItem.
        FilterItem(
            selectItem = selectedCategory,
            listItems = listOf(
                "Все",
                "Фильмы",
                "Сериалы",
                "Мультфильмы",
                "Мультсериалы",
                "Аниме",
                "Аниме-сериалы",
                "TV-шоу"
            ),
            title = "Категория",
            onSelect = onSelectCategory,
            width = 130.dp,
        )

        FilterItem(
            selectItem = selectedGenre,
            listItems = listOf(
                "Все",
                "Комедии",
                "Боевики",
                "Приключения",
                "Детективы",
                "Драма",
                "Исторические",
                "Криминальные",
                "Мелодрама",
                "Триллеры",
                "Фантастические",
                "Документальные",
                "Военные",
                "Семейные",
                "Спортивные",
                "Вестерн",
                "Фэнтези",
            ),
            title = "Жанр",
            onSelect = onSelectGenre,
            width = 140.dp,
        )


        // Lower KP bound runs upward from 2 to 10 after the leading "-" entry, the one FilterItem
        // draws in white instead of the accent color.
        FilterItem(
            selectItem = selectedKpFrom,
            listItems = listOf("-", "2", "3", "4", "5", "6", "7", "8", "9", "10"),
            title = "КП от",
            onSelect = onSelectKpIdFrom,
            width = 70.dp,
        )

        // Upper KP bound lists the same values in reverse, so the top of the popup holds the
        // values most likely to be picked as a ceiling.
        FilterItem(
            selectItem = selectedKpTo,
            listItems = listOf("-", "10", "9", "8", "7", "6", "5", "4", "3", "2"),
            title = "КП до",
            onSelect = onSelectKpIdTo,
            width = 70.dp,
        )

        // Rebuilt on every recomposition of this row and reads the clock each time, so the last
        // year follows the current calendar year. With current year Y it holds Y − 1978 entries:
        // "-" plus every year from 1980 to Y.
        val yearsAsc = buildList {
            add("-")
            for (year in 1980..Calendar.getInstance().get(Calendar.YEAR))
                add(year.toString())
        }

        FilterItem(
            selectItem = selectedYearFrom,
            listItems = yearsAsc,
            title = "Год от",
            onSelect = onSelectYearFrom,
            width = 80.dp,
        )

        // Same entries as yearsAsc after the "-" entry, newest year first, so the popup opens on
        // recent years.
        val yearsDesc : List<String> = buildList{
            add("-")
            for (year in Calendar.getInstance().get(Calendar.YEAR) downTo 1980)
                add(year.toString())
        }

        FilterItem(
            selectItem = selectedYearTo,
            listItems = yearsDesc,
            title = "Год до",
            onSelect = onSelectYearTo,
            width = 80.dp,
        )
    }

}

/**
 * One labelled dropdown chip. listItems must not be empty, because the initial text reads
 * listItems[0]. Its first entry counts as the neutral choice and is drawn in white, while any
 * other choice is drawn in the accent color.
 */
@Composable
fun FilterItem(
    selectItem: String,
    listItems: List<String>,
    title: String,
    onSelect: (String) -> Unit,
    width: Dp = 120.dp,
) {
    var expanded by remember { mutableStateOf(false) }
    // Local copy of the shown text, kept so a click can change the chip before the caller passes
    // the new selectItem back.
    var currentItemText by remember { mutableStateOf(listItems[0]) }
    // Written by each popup row when its focus changes; nothing in this function reads it.
    var focusedIndex by remember { mutableIntStateOf(0) }

    // Runs whenever selectItem changes and copies it into the chip only if it equals an entry of
    // listItems. A value not in the list leaves the previous text in place, for example "2000"
    // handed to the KP list.
    LaunchedEffect(selectItem) {
        for (it in listItems) {
            if (it == selectItem) {
                currentItemText = it
            }
        }
    }

    val density = LocalDensity.current
    // Measured height of the chip, used as the popup's vertical offset. It stays 0.dp until the
    // first layout pass reports a size.
    var chipHeight by remember { mutableStateOf(0.dp) }

    // One source is given to both clickable and focusable, so D-pad focus on the chip drives the
    // title color, the border and the icon tint together.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val borderColor = if (isFocused) palette.chipAccent else palette.chipBorder
    val borderWidth = if (isFocused) 1.5.dp else 1.dp
    val isFirstSelected = (currentItemText == listItems.firstOrNull())

    Column {
        Text(
            text = title,
            color = if (isFocused) palette.chipAccent else palette.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))

        Box(modifier = Modifier.width(width)) {
            // Modifier order matters here. The size is measured before padding, so chipHeight
            // covers the whole chip, and focusable comes after clickable on the same source.
            Row(
                modifier = Modifier
                    .width(width)
                    .onSizeChanged { chipHeight = with(density) { it.height.toDp() } }
                    .background(color = palette.chipBg, shape = FilterChipShape)
                    .border(width = borderWidth, color = borderColor, shape = FilterChipShape)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) { expanded = true }
                    .focusable(interactionSource = interactionSource)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = currentItemText,
                    modifier = Modifier.weight(1f),
                    color = if (!isFirstSelected)
                        palette.chipAccent else Color.White,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (isFocused) palette.chipAccent else palette.textSecondary
                )
            }

            // The popup sits inside the same Box as the chip. TopStart alignment with a y offset
            // of chipHeight places it right under the chip's bottom edge.
            if (expanded) {
                // focusable = true lets the popup take key input, so remote navigation moves
                // between rows. Back or an outside press ends in onDismissRequest, which closes
                // it.
                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(0, with(density) { chipHeight.roundToPx() }),
                    onDismissRequest = { expanded = false },
                    properties = PopupProperties(focusable = true),
                ) {
                    // At least as wide as the chip and at most 220dp. It scrolls vertically so
                    // long lists, such as the years, fit on screen.
                    Column(
                        modifier = Modifier
                            .widthIn(min = width, max = 220.dp)
                            .clip(FilterChipShape)
                            .background(
                                color = palette.chipBg,
                                shape = FilterChipShape
                            )
                            .border(
                                width = 1.dp,
                                color = palette.chipBorder,
                                shape = FilterChipShape
                            )
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 6.dp, vertical = 4.dp)
                    ) {
                        listItems.forEachIndexed { index, item ->
                            val isSelected = currentItemText == item
                            // Each row gets its own source and focus state, which hide the chip's
                            // variables of the same names inside this block. The remember calls
                            // are matched by position, so each row keeps its source only while the
                            // list order stays the same.
                            val interactionSource = remember { MutableInteractionSource() }
                            val isFocused by interactionSource.collectIsFocusedAsState()
                            // Border color for the row. Focus outranks selection, so the focused
                            // row shows a solid accent outline even when it is also the selected
                            // one.
                            val rowBg = when {
                                isFocused -> palette.chipAccent
                                isSelected -> palette.chipAccent.copy(alpha = 0.50f)
                                else -> Color.Transparent
                            }
                            // Fill color with the same priority: 20% accent when focused, 12% when
                            // only selected, otherwise transparent.
                            val itemBg = when {
                                isFocused -> palette.chipAccent.copy(alpha = 0.20f)
                                isSelected -> palette.chipAccent.copy(alpha = 0.12f)
                                else -> Color.Transparent
                            }

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(FilterDropdownItemShape)
                                    .background(color = itemBg, shape = FilterDropdownItemShape)
                                    .border(width = 1.dp, color = rowBg, shape = FilterDropdownItemShape)
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                    ) {
                                        // Sets local text first so the chip changes at once, then
                                        // tells the caller, then closes the popup.
                                        currentItemText = item
                                        onSelect(item)
                                        expanded = false
                                    }
                                    .focusable(interactionSource = interactionSource)
                                    .onFocusChanged { focusState -> focusedIndex = index }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Selected and focused rows both use the accent color and SemiBold
                                // weight; every other row is plain white.
                                Text(
                                    text = item,
                                    color = when {
                                        isFocused -> palette.chipAccent
                                        isSelected -> palette.chipAccent
                                        else -> Color.White
                                    },
                                    fontSize = 13.sp,
                                    fontWeight = if (isSelected || isFocused) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
