/*
 * Renders a card that offers an optional app update, built from a SoftUpdate and the current
 * DownloadState. The header shows the current and latest versions and then the changelog, or a
 * fallback recommendation when the changelog is blank. The lower part switches on the download
 * state: a progress bar while downloading, a label while installing, a reinstall guide on a
 * signing conflict, an error with a retry button, and otherwise the update and later buttons. The
 * card keeps no state of its own, and every button or guide callback here calls a
 * MainScreenViewModel method through a remembered lambda.
 */
package com.example.phonepresentation.screen.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette

// ── Update Card ───────────────────────────────────────────────────────────────

@Composable
private fun UpdateCard(
    update: VersionCheckState.SoftUpdate,
    model: MainScreenViewModel,
    downloadState: State<DownloadState>,
) {
    // The border and the card use the same 16.dp rounded shape, so the outline follows the card's
    // corners. Padding comes before the border, so the outline is drawn inside the 16.dp outer
    // margin.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .border(
                width = 1.dp,
                color = palette.chipBorder,
                shape = RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = palette.chipBg)
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Доступна новая версия",
                color = palette.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )

            // Both versions go into one Text, and the newline puts them on two lines.
            Text(
                text = "Ваша версия: ${update.currentVersion}\nНовая версия: ${update.latestVersion}",
                color = palette.textSecondary,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 12.dp),
            )

            // isNotBlank treats a changelog of only whitespace as empty, so that case shows the
            // fallback line instead of an empty "what's new" heading.
            if (update.changelog.isNotBlank()) {
                Text(
                    text = "Что нового:",
                    color = palette.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 12.dp),
                )
                Text(
                    text = update.changelog,
                    color = palette.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            } else {
                Text(
                    text = "Рекомендуем обновиться для получения новых функций.",
                    color = palette.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            // Reading downloadState.value during composition means each new value recomposes the
            // card and picks a new branch. The else branch covers every other DownloadState, so
            // any state not named here shows the update and later buttons.
            when (val state = downloadState.value) {
                is DownloadState.Downloading -> {
                    // Progress is reported in percent; the indicator expects a 0..1 fraction
                    val progressFraction = remember(state.progress) {
                        { state.progress / 100f }
                    }
                    // This overload takes a lambda for the progress value. For example, a progress
                    // of 45 gives 0.45, which fills 45% of the bar. The remember key on
                    // state.progress makes a new lambda each time the percentage changes.
                    LinearProgressIndicator(
                        progress = progressFraction,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .height(6.dp),
                        color = palette.chipAccent,
                        trackColor = palette.chipBorder,
                    )
                    // This text shows the raw percentage, for example "Загрузка... 45%".
                    Text(
                        text = "Загрузка... ${state.progress}%",
                        color = palette.textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                is DownloadState.Installing -> {
                    Text(
                        text = "Установка...",
                        color = palette.chipAccent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }
                is DownloadState.SigningConflict -> {
                    // The onReinstall lambda is keyed on model and state, so a new conflict state
                    // builds a lambda that passes that state to conflictReinstall. The onDismiss
                    // lambda depends only on model.
                    ReinstallGuide(
                        updateUrl = state.updateUrl,
                        onReinstall = remember(model, state) {
                            { model.conflictReinstall(state) }
                        },
                        onDismiss = remember(model) { { model.conflictDismiss() } },
                    )
                }
                is DownloadState.Error -> {
                    // The error text is the message carried by the Error state, shown in red.
                    Text(
                        text = state.message,
                        color = Color.Red,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Retry passes the same SoftUpdate back to retryUpdate. The lambda is rebuilt
                    // only when model or update changes.
                    TextButton(
                        onClick = remember(model, update) {
                            { model.retryUpdate(update) }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .background(palette.chipAccent, RoundedCornerShape(10.dp)),
                    ) {
                        Text("Повторить", color = palette.textOnAccent, fontWeight = FontWeight.Bold)
                    }
                }
                else -> {
                    // The background comes after padding, so the 16.dp gap above the button stays
                    // transparent and only the button area gets the accent fill.
                    TextButton(
                        onClick = remember(update, model) {
                            { model.startSoftUpdate(update) }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .background(palette.chipAccent, RoundedCornerShape(10.dp)),
                    ) {
                        Text("Обновить", color = palette.textOnAccent, fontWeight = FontWeight.Bold)
                    }
                    // This button has no background, so it appears as a secondary action under the
                    // accent button.
                    TextButton(
                        onClick = remember(model) { { model.laterUpdate() } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    ) {
                        Text(
                            "Позже",
                            color = palette.textSecondary,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
