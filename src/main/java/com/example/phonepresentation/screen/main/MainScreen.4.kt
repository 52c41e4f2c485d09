package com.example.phonepresentation.screen.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.phonepresentation.palette
import kotlin.collections.listOf
import kotlin.text.isBlank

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
    // Unlike installSoftUpdateIfAvailable, this passes the URL on even when it is blank.
    mainScreenViewModel.downloadAndInstallApk(update.updateUrl)
}

// Only starts the download when the update carries a URL.
private fun installSoftUpdateIfAvailable(
    update: VersionCheckState.SoftUpdate,
    mainScreenViewModel: MainScreenViewModel
) {
    // Empty or whitespace-only URLs are skipped without any error.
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
    // While the bar is hidden, nothing here is composed, so the remembered lambdas are created
    // again when it reappears.
    if (!isImmersiveContent && !isOverlayScreenShown) {
        // Each lambda is remembered per view model, so recompositions pass the same instance until
        // the view model changes. The indices 0 to 4 must match the selectedPageIndex checks on
        // the items below.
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
            // This glow is drawn first, so it sits under the bar. It is 82dp tall against the
            // bar's 72dp, and both are aligned to the top, so it shows 10dp below the bar. A
            // corner radius of 41dp is half of 82dp, which gives a full pill shape.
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

            // The 36dp radius is half the 72dp height. The border uses the same shape as the clip
            // so the stroke follows the rounded ends.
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
                // Items are laid out left to right in the same order as their page indices.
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
                FloatingNavItem(
                    vector = Icons.Default.Favorite,
                    label = "Избранное",
                    selected = selectedPageIndex == 2,
                    badge = favoritesResult(hasFavoritesResultState).data == true,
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
