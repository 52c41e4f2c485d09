/*
 * Builds the main screen's navigation chrome and update prompts in Compose: a floating bottom bar,
 * a side navigation rail, a two-step reinstall guide, a what's-new dialog, and thin wrappers that
 * pass dialog actions to MainScreenViewModel. The bar and the rail both map page indices 0 to 4
 * onto the same five tabs and report taps through updateSelectedPage. The selected index comes
 * back in as a plain Int from the caller. Both enable the favourites tab only when the shared
 * favourites ResultModel holds data equal to true. The small read helpers unwrap State objects
 * during composition, so the calling composable recomposes when those states change.
 */
package com.example.phonepresentation.screen.main

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.phonepresentation.palette
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import kotlin.collections.listOf
import kotlin.text.isBlank
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import com.example.domain.model.ResultModel

// One floating navigation item: an icon with a glowing background and a label,
// whose colours depend on selection and enablement.
@Composable
private fun FloatingNavItem(
    vector: ImageVector,
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Animates between 0 and 0.22 over 280 ms each time selection flips, so the glow fades in and
    // out instead of popping.
    val glowAlpha by animateFloatAsState(targetValue = if (selected) 0.22f else 0f, animationSpec = tween(280), label = "nav_glow_alpha")
    // Modifier order matters here: clip comes first so the ripple stays inside the rounded shape,
    // and padding comes after clickable so the padded area is also part of the touch target; a
    // disabled item gets no clickable at all and ignores taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // This circle always takes 34 dp, even at alpha 0, so selecting an item never
                // shifts the icon or label.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(palette.chipAccent.copy(alpha = glowAlpha))
                )
                Icon(
                    imageVector = vector,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    tint = when {
                        // Selection is checked before enablement, so an item that is both selected
                        // and disabled still shows the accent colour rather than the faded one.
                        selected -> palette.chipAccent
                        !enabled -> palette.textSecondary.copy(alpha = 0.35f)
                        else -> palette.textSecondary.copy(alpha = 0.8f)
                    }
                )
            }
            // The label follows the same colour order as the icon, but an unselected enabled label
            // uses 0.75 alpha against the icon's 0.8.
            Text(
                text = label,
                color = when {
                    selected -> palette.chipAccent
                    !enabled -> palette.textSecondary.copy(alpha = 0.35f)
                    else -> palette.textSecondary.copy(alpha = 0.75f)
                },
                fontSize = 10.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}

/**
 * Shows a warning heading, a short explanation and two numbered buttons, each paired with a hint
 * line; the first button calls onOpenLatest and the second calls onOpenSettings, and the caller
 * decides what either one actually does.
 */
@Composable
internal fun ReinstallGuide(
    version: String,
    onOpenLatest: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Text("⚠️ Требуется переустановка", color = Color(0xFFFFAA00),
            fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            "Это обновление содержит изменения безопасности и требует переустановки " +
                "приложения. Следуйте шагам ниже:",
            modifier = Modifier.padding(top = 6.dp),
            color = palette.textSecondary, fontSize = 13.sp,
        )
        // Background comes after the top padding, so the 14 dp gap above the button stays
        // transparent and only the button itself is filled.
        TextButton(
            onClick = onOpenLatest,
            modifier = Modifier
                .fillMaxWidth().padding(top = 14.dp)
                .background(palette.chipAccent, RoundedCornerShape(10.dp)),
        ) { Text("📥 1. Скачать APK (браузер)", color = Color.White,
            fontWeight = FontWeight.Bold) }
        Text("Нажмите — браузер начнёт скачивание APK в фоне.",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = palette.textSecondary, fontSize = 12.sp)

        // Same padding-then-background order as the first button, with a fixed red fill that sets
        // the uninstall step apart from the download step.
        TextButton(
            onClick = onOpenSettings,
            modifier = Modifier
                .fillMaxWidth().padding(top = 10.dp)
                .background(Color(0xFFCC3333), RoundedCornerShape(10.dp)),
        ) { Text("🗑 2. Удалить приложение (Настройки)", color = Color.White,
            fontWeight = FontWeight.Bold) }
        // This hint tells the user the order to follow: uninstall first, then install from the
        // browser's download.
        Text("После удаления откройте уведомление браузера и нажмите «Установить».",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = palette.textSecondary, fontSize = 12.sp)
    }
}

/**
 * Shows a modal card with a title, subtitle and one confirm button; the button, a back press and a
 * tap outside all end in the same onDismiss call.
 */
@Composable
private fun WhatsNewDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // The border and the card shape both use a 16 dp radius so the outline follows the card's
        // corners; the border comes after the outer padding, so it sits on the card edge and not
        // on the padded margin.
        Card(
            modifier = Modifier
                .fillMaxWidth().padding(16.dp)
                .border(1.dp, palette.chipBorder, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = palette.chipBg),
        ) {
            Column(modifier = Modifier.padding(18.dp)) {
                Text("Что нового", color = Color.White, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Изменения с последней установленной версии",
                    color = palette.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // Because this sits in a Column, align(Alignment.End) pushes only this button to
                // the right edge.
                TextButton(
                    onClick = onDismiss, modifier = Modifier.align(Alignment.End),
                ) { Text("Понятно, дальше", color = palette.chipAccent,
                    fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

// Callbacks of the signing-conflict and version-update dialogs.
private fun openSigningConflictApkInBrowser(
    mainScreenViewModel: MainScreenViewModel,
    conflict: DownloadState.SigningConflict
) {
    mainScreenViewModel.openApkInBrowser(conflict.updateUrl)
}

private fun requestSigningConflictUninstall(mainScreenViewModel: MainScreenViewModel) {
    mainScreenViewModel.requestUninstall()
}

private fun installSoftUpdate(
    mainScreenViewModel: MainScreenViewModel,
    update: VersionCheckState.SoftUpdate
) {
    // Unlike the guarded variant below, this passes the URL on as is, even when it is empty.
    mainScreenViewModel.downloadAndInstallApk(update.updateUrl)
}

// Only starts the download when the update carries a URL.
private fun installSoftUpdateIfAvailable(
    update: VersionCheckState.SoftUpdate,
    mainScreenViewModel: MainScreenViewModel
) {
    // A URL made only of spaces, such as "   ", counts as blank, so no download is started.
    if (!update.updateUrl.isBlank()) {
        mainScreenViewModel.downloadAndInstallApk(update.updateUrl)
    }
}

private fun dismissVersionDialog(mainScreenViewModel: MainScreenViewModel) {
    mainScreenViewModel.dismissVersionDialog()
}

// Floating bottom navigation bar; hidden for immersive content and overlay screens.
@Composable
private fun NavigationBar(
    isImmersiveContent: Boolean,
    isOverlayScreenShown: Boolean,
    selectedPageIndex: Int,
    mainScreenViewModel: MainScreenViewModel,
    hasFavoritesResultState: State<ResultModel<Boolean>>
) {
    // When either flag is true, nothing is emitted and the bar takes no layout space at all.
    if (!isImmersiveContent && !isOverlayScreenShown) {
        // Keyed on the view model, so each callback is created once and stays the same across
        // recompositions; new lambdas appear only if a different view model instance is passed in.
        val onSelectHome = remember(mainScreenViewModel) { { mainScreenViewModel.updateSelectedPage(0) } }
        val onSelectCatalog = remember(mainScreenViewModel) { { mainScreenViewModel.updateSelectedPage(1) } }
        val onSelectFavorites = remember(mainScreenViewModel) { { mainScreenViewModel.updateSelectedPage(2) } }
        val onSelectChat = remember(mainScreenViewModel) { { mainScreenViewModel.updateSelectedPage(3) } }
        val onSelectProfile = remember(mainScreenViewModel) { { mainScreenViewModel.updateSelectedPage(4) } }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Transparent)
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // This glow layer is 82 dp tall behind a 72 dp row, and both align to the top, so the
            // glow reaches 10 dp below the bar; a 41 dp corner radius is half of 82 and makes it a
            // full pill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(82.dp)
                    .clip(RoundedCornerShape(41.dp))
                    .background(
                        Brush.radialGradient(
                            listOf(
                                palette.chipAccent.copy(alpha = 0.07f),
                                Color.Transparent
                            )
                        )
                    )
            )

            // The 36 dp radius is half the 72 dp height, giving a pill shape; the border gradient
            // is brightest in the middle, and SpaceEvenly spreads the five items across the width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .clip(RoundedCornerShape(36.dp))
                    .background(palette.secondaryBg.copy(alpha = 0.96f))
                    .border(
                        BorderStroke(
                            1.dp,
                            Brush.horizontalGradient(
                                listOf(
                                    Color.White.copy(alpha = 0.10f),
                                    palette.chipAccent.copy(alpha = 0.28f),
                                    Color.White.copy(alpha = 0.10f)
                                )
                            )
                        ),
                        RoundedCornerShape(36.dp)
                    ),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FloatingNavItem(
                    vector = Icons.Default.Home,
                    label = "Главная",
                    selected = selectedPageIndex == 0,
                    onClick = onSelectHome
                )
                FloatingNavItem(
                    vector = Icons.Default.GridView,
                    label = "Каталог",
                    selected = selectedPageIndex == 1,
                    onClick = onSelectCatalog
                )
                // The tab is enabled only when the data equals true, so data that is false or null
                // disables it; if index 2 is already selected, it still draws in the accent
                // colour.
                FloatingNavItem(
                    vector = Icons.Default.Favorite,
                    label = "Избранное",
                    selected = selectedPageIndex == 2,
                    enabled = readResult(hasFavoritesResultState).data == true,
                    onClick = onSelectFavorites
                )
                FloatingNavItem(
                    vector = Icons.AutoMirrored.Filled.Chat,
                    label = "Чат",
                    selected = selectedPageIndex == 3,
                    onClick = onSelectChat
                )
                FloatingNavItem(
                    vector = Icons.Default.AccountCircle,
                    label = "Профиль",
                    selected = selectedPageIndex == 4,
                    onClick = onSelectProfile
                )
            }
        }
    }
}

// Navigation rail content and the small state readers used by the main screen.
private fun readAlpha(state: State<Float>): Float = state.value

/**
 * Rail version of the same five tabs for a side layout; the third value of each Triple is the page
 * index sent to updateSelectedPage, and it matches the indices the bottom bar uses.
 */
@Composable
private fun ColumnScope.NavigationRailContent(
    selectedPage: Int,
    model: MainScreenViewModel,
    state: State<ResultModel<Boolean>>,
) {
    // Matching weighted spacers above and below the items split the free height equally, which
    // centres the tabs vertically.
    Spacer(modifier = Modifier.weight(1f))
    listOf(
        Triple(Icons.Default.Home, "Главная", 0),
        Triple(Icons.Default.GridView, "Каталог", 1),
        Triple(Icons.Default.Favorite, "Избранное", 2),
        Triple(Icons.AutoMirrored.Filled.Chat, "Чат", 3),
        Triple(Icons.Default.AccountCircle, "Профиль", 4),
    ).forEach { (icon, label, page) ->
        // The favourites tab is only enabled when the result data is true.
        val favoritesDisabled = page == 2 && readResult(state).data != true
        // No disabled colours are passed to the colours call below, so the disabled favourites
        // item uses the library's default disabled styling.
        NavigationRailItem(
            modifier = Modifier,
            selected = selectedPage == page,
            onClick = { model.updateSelectedPage(page) },
            icon = {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                )
            },
            label = {
                Text(
                    text = label,
                    fontSize = 11.sp,
                )
            },
            enabled = !favoritesDisabled,
            colors = NavigationRailItemDefaults.colors(
                selectedIconColor = palette.chipAccent,
                selectedTextColor = palette.chipAccent,
                indicatorColor = palette.chipAccent.copy(alpha = 0.15f),
                unselectedIconColor = palette.textSecondary.copy(alpha = 0.75f),
                unselectedTextColor = palette.textSecondary.copy(alpha = 0.75f),
            ),
        )
    }
    Spacer(modifier = Modifier.weight(1f))
}

/**
 * Reading value here, during a composable's run, subscribes that composable to the state, so a
 * change to the favourites result recomposes both the bar and the rail.
 */
private fun readResult(state: State<ResultModel<Boolean>>): ResultModel<Boolean> = state.value

/**
 * Same unwrapping pattern for the version-check state, which the version dialog callbacks above
 * work with.
 */
private fun readVersionCheck(state: State<VersionCheckState>): VersionCheckState = state.value

/**
 * Same unwrapping pattern for the download state, which includes the signing-conflict case whose
 * update URL is opened in the browser.
 */
private fun readDownload(state: State<DownloadState>): DownloadState = state.value
