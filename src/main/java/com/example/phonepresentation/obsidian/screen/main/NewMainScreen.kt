/*
 * Builds the main screen: a Scaffold with a five-item bottom bar and five pages stacked in one
 * Box, where the model's selectedPage decides which page is opaque and on top. Every tab change
 * goes through MainScreenViewModel.updateSelectedPage. The callers are initialTab (once), a
 * "restore_tab" value from the back stack entry, bar taps and the back button. The screen then
 * reads selectedPage back to drive the bar highlight, the visible page and a brief progress bar.
 * On entry it calls the model's auth and version checks, then shows the version dialog and the
 * what's-new dialog from model state.
 */
package com.example.phonepresentation.obsidian.screen.main

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex
import androidx.navigation.NavBackStackEntry
import com.example.phonepresentation.obsidian.palette.palette
import com.example.phonepresentation.obsidian.screen.catalog.NewCatalogPage
import com.example.phonepresentation.obsidian.screen.chat.NewChatPage
import com.example.phonepresentation.obsidian.screen.favorites.NewFavoritesPage
import com.example.phonepresentation.obsidian.screen.home.NewHomePage
import com.example.phonepresentation.obsidian.screen.profile.NewProfilePage
import com.example.phonepresentation.screen.main.MainScreenViewModel
import com.example.phonepresentation.screen.main.VersionCheckDialog
import com.example.phonepresentation.screen.main.VersionCheckState
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

/**
 * Every navigate and on callback is passed straight down to the pages and is not called here. The
 * model defaults to one obtained from Koin; tests or previews can pass their own.
 */
@Composable
fun NewMainScreen(
    initialTab: Int = 0,
    entry: NavBackStackEntry? = null,
    navigateToMovieDetailsScreen: (String) -> Unit,
    navigateToLoginScreen: () -> Unit,
    navigateToRegisterScreen: () -> Unit,
    navigateToSettingsScreen: () -> Unit,
    navigateToYouWatchScreen: () -> Unit,
    onClearHistory: () -> Unit = {},
    onLogout: () -> Unit = {},
    onSupport: (String) -> Unit = {},
    onRateApp: () -> Unit = {},
    onStatisticsClick: () -> Unit = {},
    onAchievementsClick: () -> Unit = {},
    onContentRequest: (String) -> Unit = {},
    onWatchTogetherJoinClick: () -> Unit = {},
    model: MainScreenViewModel = koinViewModel()
) {
    // Начальная вкладка применяется только один раз
    var tabInitialized by rememberSaveable { mutableStateOf(false) }
    // tabInitialized is rememberSaveable, so it survives rotation and state restore. That stops a
    // recreated screen from forcing the user back to initialTab. A later change of initialTab
    // restarts this effect, but the flag makes it do nothing.
    LaunchedEffect(initialTab) {
        if (!tabInitialized) {
            model.updateSelectedPage(initialTab)
            tabInitialized = true
        }
    }

    // Keyed on entry, so a new back stack entry cancels the old collector and starts one on the
    // new handle. With a null entry nothing is collected.
    LaunchedEffect(entry) {
        entry?.savedStateHandle?.apply {
            // The collector runs for as long as the effect lives. Each non-null value switches the
            // tab, and removing the key stops the same value from being applied again when the
            // handle is read later.
            getStateFlow<Int?>("restore_tab", null).collect { tab ->
                if (tab != null) {
                    model.updateSelectedPage(tab)
                    remove<Int>("restore_tab")
                }
            }
        }
    }

    // The Unit key runs this once each time the screen enters composition. checkVersion is only
    // called after checkAuth returns.
    LaunchedEffect(Unit) {
        model.checkAuth()
        model.checkVersion()
    }

    // The update prompt of the version check below (soft or forced update, and its download).
    val versionCheck by model.versionCheck.collectAsState()
    // None is the only state with no dialog. Every other state hands both the model and the
    // current state to VersionCheckDialog.
    if (versionCheck !is VersionCheckState.None) {
        VersionCheckDialog(model, versionCheck)
    }

    // The dialog's outside tap, back press and its button all call dismissWhatsNew. Whether it
    // stays hidden afterwards depends on the model's showWhatsNew.
    if (model.showWhatsNew) {
        NewWhatsNewDialog(onDismiss = { model.dismissWhatsNew() })
    }

    // Короткий индикатор загрузки при смене вкладки
    val selectedPage = model.selectedPage
    // Plain remember, not saveable, because this flag only lasts for the 450 ms window.
    var isTabLoading by remember { mutableStateOf(false) }
    // The effect restarts on every selectedPage change and also on first composition. For example,
    // a tap at 0 ms and another at 300 ms cancel the first wait, so the bar stays until 750 ms.
    LaunchedEffect(selectedPage) {
        isTabLoading = true
        delay(450L)
        isTabLoading = false
    }

    // Back is intercepted only on pages 1 to 4 and sends the user to page 0. On page 0 the handler
    // is disabled, so back goes to whatever handler sits below it.
    BackHandler(enabled = (selectedPage != 0)) {
        model.updateSelectedPage(0)
    }

    Scaffold(
        containerColor = palette.background,
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent)
                    .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Drawn first, so it sits behind the bar. At 82 dp it is 10 dp taller than the 72
                // dp row, and with both aligned to the top the glow shows only below the bar. The
                // corner radii of 41 and 36 are half of each height, which gives fully round ends.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(82.dp)
                        .clip(RoundedCornerShape(41.dp))
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    palette.accent.copy(alpha = 0.07f),
                                    Color.Transparent
                                )
                            )
                        )
                )

                // The border gradient runs white, then accent, then white, so the outline is
                // tinted most at the middle of the bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .clip(RoundedCornerShape(36.dp))
                        .background(palette.surface.copy(alpha = 0.97f))
                        .border(
                            width = 1.dp,
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = 0.10f),
                                    palette.accent.copy(alpha = 0.28f),
                                    Color.White.copy(alpha = 0.10f)
                                )
                            ),
                            shape = RoundedCornerShape(36.dp)
                        ),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The indices 0 to 4 used by these items must match the page boxes below; a
                    // mismatch would highlight one tab while showing another page.
                    NavItem(
                        icon = Icons.Default.Home,
                        label = "Главная",
                        selected = selectedPage == 0,
                        onClick = { model.updateSelectedPage(0) }
                    )
                    NavItem(
                        icon = Icons.Default.GridView,
                        label = "Каталог",
                        selected = selectedPage == 1,
                        onClick = { model.updateSelectedPage(1) }
                    )
                    NavItem(
                        icon = Icons.Default.Favorite,
                        label = "Избранное",
                        selected = selectedPage == 2,
                        onClick = { model.updateSelectedPage(2) }
                    )
                    NavItem(
                        icon = Icons.AutoMirrored.Filled.Chat,
                        label = "Чат",
                        selected = selectedPage == 3,
                        onClick = { model.updateSelectedPage(3) }
                    )
                    NavItem(
                        icon = Icons.Default.AccountCircle,
                        label = "Профиль",
                        selected = selectedPage == 4,
                        onClick = { model.updateSelectedPage(4) }
                    )
                }
            }
        }
    ) { paddingValues ->
        // Все страницы постоянно смонтированы; видна только выбранная (alpha + zIndex).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = paddingValues.calculateBottomPadding())
        ) {
            // zIndex 10 keeps the bar above the pages, whose zIndex is at most 1.
            if (isTabLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(2.dp).align(Alignment.TopCenter).zIndex(10f),
                    color = palette.accent,
                    trackColor = Color.Transparent
                )
            }

            // The solid background makes the visible page fully cover the pages stacked beneath
            // it.
            val pageModifier = Modifier.fillMaxSize()
                .background(palette.background)

            // Alpha 0 only stops the page from drawing. It stays composed and keeps its state, so
            // switching back is instant. The zIndex of 1 raises the selected page above the other
            // four.
            Box(pageModifier.graphicsLayer { alpha = if (selectedPage == 0) 1f else 0f }.zIndex(if (selectedPage == 0) 1f else 0f)) {
                NewHomePage(navigateToMovieDetailsScreen, navigateToLoginScreen)
            }
            Box(pageModifier.graphicsLayer { alpha = if (selectedPage == 1) 1f else 0f }.zIndex(if (selectedPage == 1) 1f else 0f)) {
                NewCatalogPage(navigateToMovieDetailsScreen, navigateToLoginScreen)
            }
            Box(pageModifier.graphicsLayer { alpha = if (selectedPage == 2) 1f else 0f }.zIndex(if (selectedPage == 2) 1f else 0f)) {
                // Since every page stays composed, this Boolean is the only way Favorites learns
                // whether it is on screen.
                NewFavoritesPage(navigateToMovieDetailsScreen, navigateToLoginScreen, selectedPage == 2)
            }
            Box(pageModifier.graphicsLayer { alpha = if (selectedPage == 3) 1f else 0f }.zIndex(if (selectedPage == 3) 1f else 0f)) {
                NewChatPage(navigateToMovieDetailsScreen)
            }
            Box(pageModifier.graphicsLayer { alpha = if (selectedPage == 4) 1f else 0f }.zIndex(if (selectedPage == 4) 1f else 0f)) {
                // The arguments are positional, so their order must match NewProfilePage's
                // parameter list. Swapping two lambdas of the same type would compile and call the
                // wrong action.
                NewProfilePage(navigateToLoginScreen, navigateToRegisterScreen, navigateToSettingsScreen, navigateToYouWatchScreen, onClearHistory, onLogout, onSupport, navigateToMovieDetailsScreen, onRateApp,
                    onStatisticsClick, onAchievementsClick, onContentRequest, onWatchTogetherJoinClick)
            }
        }
    }
}

/**
 * Only the glow behind the icon is animated, from alpha 0 to 0.22 over 280 ms. The icon tint,
 * label colour and weight switch at once when selected changes.
 */
@Composable
private fun NavItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The label only names the animation for tooling and has no effect on behaviour.
    val alpha by animateFloatAsState(
        targetValue = if (selected) 0.22f else 0f,
        animationSpec = tween(280),
        label = "nav_glow"
    )

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                // A 36 dp circle behind the 22 dp icon. At alpha 0 it is invisible, so unselected
                // items show no glow.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(palette.accent.copy(alpha = alpha))
                )
                // Using the label as contentDescription gives screen readers the tab name, even
                // though the same text is also drawn below the icon.
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    tint = if (selected) palette.accent else palette.textSecondary.copy(alpha = 0.75f)
                )
            }
            Text(
                text = label,
                color = if (selected) palette.accent else palette.textSecondary.copy(alpha = 0.75f),
                fontSize = 10.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        }
    }
}

/**
 * The content is fixed, and the outside tap, the back press and the button all go to the same
 * onDismiss.
 */
@Composable
private fun NewWhatsNewDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = palette.surface)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Что нового",
                    color = palette.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // The version shown is a fixed literal, not read from any build value.
                Text(
                    "Версия 0.1.3",
                    color = palette.accent,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 4.dp, top = 2.dp)
                )
                // Each entry adds 14 dp of top padding, so the items are spaced without separate
                // spacers.
                NewWhatsNewItem("📺", "Иконка на Android TV", "Исправлено отображение логотипа и баннера приложения на ТВ")
                NewWhatsNewItem("🎬", "Рекомендации TMDB", "На главной появилась секция «Популярно в мире» по данным TMDB")
                NewWhatsNewItem("🗑️", "Удаление истории просмотров", "Можно вручную удалять отдельные фильмы из истории")
                NewWhatsNewItem("🏠", "Новый главный экран ТВ", "Переработан дизайн: горизонтальные секции и каталог вынесен отдельно")
                NewWhatsNewItem("👆", "Быстрый просмотр", "Удержание карточки открывает превью: описание, рейтинг и качество видео (WEBRip, TS и др.)")
                Spacer(Modifier.height(16.dp))
                // Full width so the whole bottom strip of the card acts as the dismiss target.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                        contentColor = palette.accent
                    )
                ) {
                    Text("Понятно", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The 2 dp top padding and the 26 sp line height on the emoji line it up with the first line of
 * the title. The title and description stack in a column to the right, after a 12 dp gap.
 */
@Composable
private fun NewWhatsNewItem(emoji: String, title: String, description: String) {
    Row(
        modifier = Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = emoji,
            fontSize = 22.sp,
            modifier = Modifier.padding(top = 2.dp),
            lineHeight = 26.sp
        )
        Spacer(Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(description, color = palette.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
