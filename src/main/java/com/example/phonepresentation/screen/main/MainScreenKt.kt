/*
 * Renders the app-version dialog and its in-app update flow with Jetpack Compose, colouring
 * everything from the shared palette. VersionCheckDialog collects the view model's download state
 * and chooses content from the check state it is given: a spinner while checking, a confirmation
 * when current, an optional-update panel, or the mandatory-update card. The soft-update panel and
 * ForceUpdateCard map download states to the same steps: a start button, a progress bar with
 * percent, an installing notice, an error with retry, or a reinstall guide on a signing conflict.
 * The dialog's buttons only call back into MainScreenViewModel, and each new download state
 * reaches the UI through recomposition. A private "What's new" block with its item rows is defined
 * alongside for a changelog card.
 */
package com.example.phonepresentation.screen.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

// Card content of the "What's new" dialog: title, version and the list of changes.
@Composable
private fun ColumnScope.WhatsNewDialogContent(onClick: () -> Unit) {
    // Fixed 24dp inset on every side; each item below adds its own 14dp top gap, so no arrangement
    // spacing is set here.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Что нового",
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = palette.textPrimary
        )
        Text(
            text = "Версия 0.1.4",
            modifier = Modifier.padding(top = 2.dp),
            fontSize = 13.sp,
            color = palette.chipAccent
        )
        // Each row is a literal emoji, title and description, and rows appear on screen in call
        // order, so adding a change means adding one more call here.
        WhatsNewItem("📺", "Иконка на Android TV", "Исправлено отображение логотипа и баннера приложения на ТВ")
        WhatsNewItem("🎬", "Рекомендации TMDB", "На главной появилась секция «Популярно в мире» по данным TMDB")
        WhatsNewItem("🗑️", "Удаление истории просмотров", "Можно вручную удалять отдельные фильмы из истории")
        WhatsNewItem("🏠", "Новый главный экран ТВ", "Переработан дизайн: горизонтальные секции и каталог вынесен отдельно")
        WhatsNewItem("👆", "Быстрый просмотр", "Удержание карточки открывает превью: описание, рейтинг и качество видео (WEBRip, TS и др.)")
        // Modifier order matters here: the top padding comes before background, so the 16dp gap
        // above stays uncoloured and only the button area gets the accent fill with 10dp corners.
        // The button only invokes the caller's onClick, and closing is left to the caller.
        TextButton(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .background(
                    color = palette.chipAccent,
                    shape = RoundedCornerShape(10.dp)
                ),
            content = { Text("Закрыть") },
            onClick = onClick
        )
    }
}

// One entry of the change list: an emoji icon beside a title and a short description.
@Composable
private fun WhatsNewItem(icon: String, title: String, description: String) {
    // Top alignment keeps the emoji level with the title's first line even when the description
    // wraps onto several lines.
    Row(
        modifier = Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The icon is larger than the title (22sp vs 15sp) but has a fixed 26sp line height and a
        // 2dp nudge down, so its box height is predictable next to the text column.
        Text(
            text = icon,
            fontSize = 22.sp,
            lineHeight = 26.sp,
            modifier = Modifier.padding(top = 2.dp)
        )
        Spacer(Modifier.width(10.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = palette.textPrimary
            )
            Text(
                text = description,
                modifier = Modifier.padding(top = 2.dp),
                fontSize = 13.sp,
                color = palette.textSecondary
            )
        }
    }
}

/**
 * Mandatory-update card shown inside the dialog for VersionCheckState.ForceUpdate. It has no close
 * control of its own, and download controls appear only when the update carries a non-blank URL.
 * Its download branches mirror the soft-update panel, but downloadState is a plain parameter here,
 * so Kotlin smart-casts it inside the when and no explicit casts are needed.
 */
@Composable
private fun ForceUpdateCard(
    update: com.example.phonepresentation.screen.main.VersionCheckState.ForceUpdate,
    viewModel: MainScreenViewModel,
    downloadState: DownloadState
) {
    val isDownloading = downloadState is DownloadState.Downloading
    // Border and card shape use the same 16dp rounded shape, so the 1dp outline follows the card's
    // corners. The outer padding is applied before border, so the outline is drawn 16dp inside the
    // available width.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .border(1.dp, palette.chipBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = palette.chipBg)
    ) {
        Column(
            modifier = Modifier
                .padding(24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "Требуется обновление",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = palette.textPrimary
            )
            // The \n puts the outdated current version and the available latest version on
            // separate lines.
            Text(
                text = "Текущая версия ${update.currentVersion} устарела.\nДоступна новая версия ${update.latestVersion}.",
                color = palette.textSecondary,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 12.dp)
            )
            Text(
                text = "Для продолжения работы необходимо обновить приложение.",
                color = palette.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
            // With a blank URL there is nothing to download, so the card shows only the three
            // texts and offers no action.
            if (update.updateUrl.isNotBlank()) {
                when (downloadState) {
                    is DownloadState.Downloading -> {
                        // progress is a percentage while the indicator takes a 0–1 fraction. For
                        // example, 45 becomes 0.45f and fills just under half the bar, and the
                        // label below shows the same 45%.
                        LinearProgressIndicator(
                            progress = { downloadState.progress / 100f },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp)
                                .height(6.dp),
                            color = palette.chipAccent,
                            trackColor = palette.chipBorder
                        )
                        Text(
                            text = "Загрузка... ${downloadState.progress}%",
                            fontSize = 13.sp,
                            color = palette.textSecondary,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                    is DownloadState.Installing -> {
                        Text(
                            text = "Установка...",
                            fontSize = 14.sp,
                            color = palette.chipAccent,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 16.dp)
                        )
                    }
                    is DownloadState.Error -> {
                        // The message comes straight from the error state. The retry below
                        // restarts the download with the ForceUpdate URL, not a URL stored in the
                        // error.
                        Text(
                            text = downloadState.message,
                            fontSize = 13.sp,
                            color = Color.Red,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                        TextButton(
                            onClick = { viewModel.downloadAndInstallApk(update.updateUrl) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .background(palette.chipAccent, RoundedCornerShape(10.dp))
                        ) {
                            Text("Повторить", color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    is DownloadState.SigningConflict -> {
                        // Uses the URL carried by the conflict state rather than update.updateUrl.
                        // The two callbacks forward to openApkInBrowser with that URL and to
                        // requestUninstall.
                        ReinstallGuide(
                            downloadState.updateUrl,
                            { viewModel.openApkInBrowser(downloadState.updateUrl) },
                            { viewModel.requestUninstall() }
                        )
                    }
                    else -> {
                        // Any download state not matched above shows the start button, which calls
                        // downloadAndInstallApk with the force-update URL.
                        TextButton(
                            onClick = { viewModel.downloadAndInstallApk(update.updateUrl) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp)
                                .background(palette.chipAccent, RoundedCornerShape(10.dp))
                        ) {
                            Text("Обновить приложение", color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single entry point for the version dialog: downloadState is read here from the view model, while
 * checkState comes from the caller. A null or unmatched checkState leaves the text slot as an
 * empty column.
 */
@Composable
internal fun VersionCheckDialog(viewModel: MainScreenViewModel, checkState: VersionCheckState?) {
    // collectAsState subscribes to the flow and recomposes on each new value, which moves the UI
    // from button to progress bar to installing or error. As a delegated local (by), it cannot be
    // smart-cast by Kotlin, which is why the branches below cast it explicitly.
    val downloadState by viewModel.downloadState.collectAsState()
    // The dismiss rule looks only at the download state, not at checkState. Outside a running
    // download, a tap outside or a back press calls dismissVersionDialog in every check state,
    // ForceUpdate included.
    AlertDialog(
        // Пока идёт загрузка, диалог не закрывается
        onDismissRequest = { if (downloadState !is DownloadState.Downloading) viewModel.dismissVersionDialog() },
        containerColor = palette.backgroundCard,
        title = {
            Text(
                text = "Версия приложения",
                fontWeight = FontWeight.Bold,
                color = palette.textPrimary,
                fontSize = 18.sp
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // checkState is a function parameter, so each branch smart-casts it and reads that
                // variant's fields, such as currentVersion or updateUrl, directly.
                when (checkState) {
                    is VersionCheckState.Checking -> {
                        Text("Проверка версии...", color = palette.textSecondary, fontSize = 14.sp)
                        // The Box centres the 28dp spinner across the full width, with 16dp
                        // padding on every side.
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = palette.chipAccent, modifier = Modifier.size(28.dp))
                        }
                    }
                    is VersionCheckState.UpToDate -> {
                        Text(
                            "У вас установлена актуальная версия ${checkState.currentVersion}.",
                            color = palette.textSecondary,
                            fontSize = 14.sp
                        )
                        // A clickable Text stands in for a button, because confirmButton is empty.
                        // The 16dp top padding comes before clickable and is not tappable, while
                        // the 16dp end padding comes after it and is, so the right-aligned OK sits
                        // 16dp in from the edge inside its own touch area.
                        Text(
                            text = "OK",
                            color = palette.chipAccent,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
                                .clickable { viewModel.dismissVersionDialog() }.padding(end = 16.dp),
                            textAlign = androidx.compose.ui.text.style.TextAlign.End
                        )
                    }
                    is VersionCheckState.SoftUpdate -> {
                        // Optional update: the texts show both versions, and the row below swaps
                        // between start button, progress and outcome according to the collected
                        // download state.
                        Text(
                            "Доступно обновление!",
                            color = palette.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Text(
                            "Текущая версия: ${checkState.currentVersion}",
                            color = palette.textSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                        Text(
                            "Новая версия: ${checkState.latestVersion}",
                            color = palette.chipAccent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                        // Arrangement.End pushes a lone start button or installing notice to the
                        // right edge. The progress and error branches wrap their content in a
                        // full-width Column, so they span the row instead.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                            horizontalArrangement = Arrangement.End
                        ) {
                            when (downloadState) {
                                is DownloadState.Downloading -> {
                                    // Read now: the bar's lambda runs at draw time, when the state may have moved on.
                                    val progress = (downloadState as DownloadState.Downloading).progress
                                    Column(modifier = Modifier.fillMaxWidth()) {
                                        LinearProgressIndicator(
                                            progress = { progress / 100f },
                                            modifier = Modifier.fillMaxWidth().height(6.dp),
                                            color = palette.chipAccent,
                                            trackColor = palette.chipBorder
                                        )
                                        // Same value as progress above, read in the same
                                        // composition, so label and bar agree. For example, 72
                                        // gives a bar filled to 0.72 and the text 72%.
                                        Text(
                                            "Загрузка... ${(downloadState as DownloadState.Downloading).progress}%",
                                            color = palette.textSecondary,
                                            fontSize = 13.sp,
                                            modifier = Modifier.padding(top = 8.dp)
                                        )
                                    }
                                }
                                is DownloadState.Installing -> {
                                    Text(
                                        "Запуск установки...",
                                        color = palette.chipAccent,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                is DownloadState.Error -> {
                                    Column(modifier = Modifier.fillMaxWidth()) {
                                        // The explicit cast is needed because the delegated
                                        // downloadState cannot be smart-cast. The message is shown
                                        // as-is in red above the retry button.
                                        Text(
                                            (downloadState as DownloadState.Error).message,
                                            color = Color.Red,
                                            fontSize = 13.sp,
                                            modifier = Modifier.padding(bottom = 8.dp)
                                        )
                                        // Retry makes the same call as the start button, using the
                                        // soft-update URL from checkState.
                                        TextButton(
                                            onClick = {
                                                viewModel.downloadAndInstallApk(checkState.updateUrl)
                                            },
                                            colors = ButtonDefaults.textButtonColors(contentColor = palette.chipAccent)
                                        ) {
                                            Text("Повторить")
                                        }
                                    }
                                }
                                is DownloadState.SigningConflict -> {
                                    // The URL is captured once in a local, so the guide and the
                                    // browser callback use the conflict state's URL even if
                                    // downloadState changes before the lambda runs.
                                    val conflictUrl = (downloadState as DownloadState.SigningConflict).updateUrl
                                    ReinstallGuide(
                                        conflictUrl,
                                        { viewModel.openApkInBrowser(conflictUrl) },
                                        { viewModel.requestUninstall() }
                                    )
                                }
                                else -> {
                                    // Any download state not matched above falls back to the start
                                    // button, so the panel returns here whenever the view model's
                                    // state leaves the listed variants.
                                    TextButton(
                                        onClick = {
                                            viewModel.downloadAndInstallApk(checkState.updateUrl)
                                        },
                                        colors = ButtonDefaults.textButtonColors(contentColor = palette.chipAccent)
                                    ) {
                                        Text("Загрузить и установить", fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                    }
                    is VersionCheckState.ForceUpdate -> {
                        // The mandatory case reuses ForceUpdateCard and passes in the
                        // downloadState already collected here, so the card does not subscribe a
                        // second time.
                        ForceUpdateCard(checkState, viewModel, downloadState)
                    }
                    else -> {}
                }
            }
        },
        confirmButton = {},
        dismissButton = {}
    )
}
