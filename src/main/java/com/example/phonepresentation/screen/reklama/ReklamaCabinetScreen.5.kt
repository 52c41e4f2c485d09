package com.example.phonepresentation.screen.reklama

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.getPalette

/*
 * Lays out the form of the cabinet screen: title, type, link, weight,
 * device filter and schedule fields, with their chip rows.
 */
@Composable
fun ReklamaCabinetFormContent(
    colors: TextFieldColors,
    titleState: MutableState<String>,
    typeState: MutableState<String>,
    linkState: MutableState<String>,
    weightState: MutableState<String>,
    deviceState: MutableState<String>,
    leftState: MutableState<String>,
    rightState: MutableState<String>,
) {
    // These delegates read and write the caller's MutableState objects, so every edit goes
    // straight back to the caller, who owns the values and keeps them across recompositions.
    var title by titleState
    var type by typeState
    var link by linkState
    var weight by weightState
    var deviceFilter by deviceState
    var startAt by leftState
    var endAt by rightState
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        OutlinedTextField(
            title,
            { title = it },
            label = { Text("Название") },
            placeholder = { Text("Например: Летняя акция") },
            modifier = Modifier.fillMaxWidth(),
            colors = colors,
            singleLine = true
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Тип", fontSize = 12.sp, color = getPalette().textSecondary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stored type is the key ("video", "vast", "url"), never the label. Any other
                // value in typeState highlights no chip and also hides the link field.
                listOf("video" to "Файл", "vast" to "VAST", "url" to "URL").forEach { (value, label) ->
                    val selected = type == value
                    // The clip keeps the button's press ripple inside the same 8.dp rounded shape
                    // as the background.
                    TextButton(
                        onClick = { type = value },
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (selected) getPalette().chipAccent.copy(alpha = 0.3f) else getPalette().chipBg,
                                RoundedCornerShape(8.dp)
                            )
                    ) {
                        Text(
                            label,
                            color = if (selected) getPalette().text else getPalette().textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
        // The link field shows only for "vast" and "url". Switching to "video" hides it but leaves
        // the last link in linkState, so a stale link still reaches whoever reads it.
        if (type == "vast" || type == "url") {
            OutlinedTextField(
                link,
                { link = it },
                label = { Text(if (type == "vast") "Ссылка VAST" else "Ссылка URL") },
                placeholder = { Text("https://...") },
                modifier = Modifier.fillMaxWidth(),
                colors = colors,
                singleLine = true
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Вес", fontSize = 12.sp, color = getPalette().textSecondary)
            // Weight is kept as raw text: empty, negative or non-numeric input passes through
            // unchanged, so parsing is up to whoever reads weightState.
            OutlinedTextField(
                value = weight,
                onValueChange = { weight = it },
                modifier = Modifier.widthIn(min = 80.dp, max = 120.dp),
                colors = colors,
                singleLine = true
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Устройства", fontSize = 12.sp, color = getPalette().textSecondary)
            // This row scrolls sideways so the chips stay reachable on narrow screens. The type
            // row above does not scroll.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // deviceFilter holds the key ("all", "phone", "tv"), not the label.
                listOf("all" to "Все", "phone" to "Телефон", "tv" to "ТВ").forEach { (value, label) ->
                    val selected = deviceFilter == value
                    TextButton(
                        onClick = { deviceFilter = value },
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                if (selected) getPalette().chipAccent.copy(alpha = 0.3f) else getPalette().chipBg,
                                RoundedCornerShape(8.dp)
                            )
                    ) {
                        Text(
                            label,
                            color = if (selected) getPalette().text else getPalette().textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Расписание", fontSize = 12.sp, color = getPalette().textSecondary)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Start and end are free text. The placeholder only hints at the date format, and
                // nothing here checks the format or that start comes before end.
                OutlinedTextField(
                    value = startAt,
                    onValueChange = { startAt = it },
                    label = { Text("Начало") },
                    placeholder = { Text("YYYY-MM-DD") },
                    modifier = Modifier.weight(1f),
                    colors = colors,
                    singleLine = true
                )
                OutlinedTextField(
                    value = endAt,
                    onValueChange = { endAt = it },
                    label = { Text("Конец") },
                    placeholder = { Text("YYYY-MM-DD") },
                    modifier = Modifier.weight(1f),
                    colors = colors,
                    singleLine = true
                )
            }
        }
    }
}
