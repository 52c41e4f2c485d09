/*
 * Shows the app's main tabbed screen once sign-in status has loaded, and a progress spinner until
 * then. The view model holds the selected tab. It is set from initialTab, from a one-shot
 * "restore_tab" value on the back-stack entry's saved state, or reset to 0 by Back, and each
 * change is reported to onSaveRoute. Startup effects check auth and version and clean up old APK
 * files. A forced update hides all tab content behind a blank background. A soft update and the
 * what's-new notes appear as dialogs over the normal Scaffold.
 */
package com.example.phonepresentation.screen.main

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavBackStackEntry
import com.example.domain.model.ResultModel
import com.example.phonepresentation.Palette
import org.koin.androidx.compose.koinViewModel

@Composable
fun MainScreen(
    initialTab: Int = 0,
    backStackEntry: NavBackStackEntry? = null,
    onSaveRoute: (String) -> Unit = {},
    navigateToMovieDetailsScreen: (String) -> Unit,
    navigateToLoginScreen: () -> Unit,
    navigateToRegisterScreen: () -> Unit,
    navigateToSettingsScreen: () -> Unit,
    navigateToYouWatchScreen: () -> Unit,
    onOpenDrawer: () -> Unit = {},
    onCloseDrawer: () -> Unit = {},
    onNavigateToSearch: (String) -> Unit = {},
    onExit: () -> Unit = {},
    model: MainScreenViewModel = koinViewModel()
){
    val vm = model

    // Keyed on initialTab, so the tab is set again only when the caller passes a different value,
    // not on every recomposition.
    LaunchedEffect(initialTab) {
        vm.updateSelectedPage(initialTab)
    }
    LaunchedEffect(backStackEntry) {
        // Without a back-stack entry there is nothing to restore, so the effect ends right away.
        val handle = backStackEntry?.savedStateHandle ?: return@LaunchedEffect
        // Consumed values are cleared back to null. A StateFlow does not re-emit a value equal to
        // its current one, so restoring tab 2 twice in a row would otherwise be missed. The null
        // written here is also emitted, and the check above skips it.
        handle.getStateFlow<Int?>("restore_tab", null)
            .collect { tab ->
                if (tab != null) {
                    vm.updateSelectedPage(tab)
                    handle.set<Int>("restore_tab", null)
                }
            }
    }

    // Restarts whenever selectedPage differs from the last composition, so the saved route follows
    // the tab. For example, tab 2 is saved as "Main/2".
    LaunchedEffect(vm.selectedPage) {
        val name = vm.selectedPage
        onSaveRoute("Main/$name")
    }

    // Unit key: runs once each time the screen enters composition. checkAuth is called before
    // checkVersion.
    LaunchedEffect(Unit) {
        vm.checkAuth()
        vm.checkVersion()
    }
    val authState by vm.authState.collectAsState()
    val showWhatsNew = vm.showWhatsNew
    val versionCheck by vm.versionCheck.collectAsState()
    val downloadState by vm.downloadState.collectAsState()
    val selectedPage = vm.selectedPage

    // чистка старых блинов при запуске приложения, если есть
    LaunchedEffect(Unit) {
        vm.cleanupApk()
    }

    // Back is only intercepted off the first tab, where it returns to tab 0. On tab 0 the handler
    // is disabled, so Back reaches outer handlers such as onExit.
    BackHandler(enabled = selectedPage != 0) { vm.updateSelectedPage(0) }

    // While auth is loading, no dialogs or tabs are composed, only a centred spinner.
    if (authState.status == ResultModel.Status.LOADING) {
        Box(
            modifier = Modifier.fillMaxSize().background(Palette.background),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Palette.chipAccent)
        }
    } else {
        val context = LocalContext.current

        if (showWhatsNew) {
            WhatsNewDialog(onDismiss = { vm.dismissWhatsNew() })
        }

        // A forced update gives a dialog whose dismiss request does nothing, so Back and outside
        // taps cannot close it. A soft update can be dismissed, and the current downloadState is
        // passed along. Any other state shows no dialog.
        when (val s = versionCheck) {
            is VersionCheckState.ForceUpdate -> Dialog(
                onDismissRequest = { /* cannot dismiss */ }
            ) {
                VersionUpdateCard(
                    apiVersion         = s.apiVersion,
                    downloadState      = downloadState,
                    onDownloadAndStart = { vm.downloadAndStartUpdate(s.apkUrl) }
                )
            }

            is VersionCheckState.SoftUpdate -> Dialog(
                onDismissRequest = { vm.dismissSoftUpdate(downloadState) }
            ) {
                VersionUpdateCard(
                    apiVersion         = s.apiVersion,
                    downloadState      = downloadState,
                    onDownloadAndStart = { vm.downloadAndStartUpdate(s.apkUrl) },
                    onDismiss          = { vm.dismissSoftUpdate(downloadState) },
                    dismissLabel       = if (downloadState is DownloadState.Downloading) "Скрыть"
                                         else "Не сейчас"
                )
            }

            else -> {}
        }

        // Under a forced update the tab UI is never composed, and a plain background sits behind
        // the dialog.
        if (versionCheck is VersionCheckState.ForceUpdate) {
            Box(Modifier.fillMaxSize().background(Palette.background))
        } else {
        Log.i("MAIN SCREEN", "start ${selectedPage} ${authState.data.toString()}")

        val configuration = LocalConfiguration.current
        // isLandscape and isTablet are handed to both the bar and the content. These flags are
        // read from the configuration on each composition, so rotation updates them.
        val isLandscape = configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // 600 dp is the width threshold: a 411 dp wide phone gives false and an 800 dp wide tablet
        // gives true.
        val isTablet = configuration.screenWidthDp >= 600

        // The bar composable is placed in the Scaffold's bottomBar slot. innerPadding is passed to
        // the content so it lays out clear of that bar.
        Scaffold(
            bottomBar = { MainScreenTopBar(
                isTablet = isTablet,
                isLandscape = isLandscape,
                selectedPage = selectedPage,
                vm = vm,
                authState = authState)
            },
        ) { innerPadding ->
             MainScreenContent(
                 isTablet = isTablet,
                 selectedPage = selectedPage,
                 vm = vm,
                 authState = authState,
                 navigateToMovieDetailsScreen = navigateToMovieDetailsScreen,
                 onNavigateToSearch = onNavigateToSearch,
                 navigateToLoginScreen = navigateToLoginScreen,
                navigateToRegisterScreen = navigateToRegisterScreen,
                navigateToSettingsScreen = navigateToSettingsScreen,
                navigateToYouWatchScreen = navigateToYouWatchScreen,
                onOpenDrawer = onOpenDrawer,
                onCloseDrawer = onCloseDrawer,
                onExit = onExit,
                innerPadding = innerPadding,
            )
        }
        } // end else (no forced update)
    }
}

/**
 * A fixed list of release notes in a dialog. Both dismissing the dialog (Back or an outside tap)
 * and the button call the same onDismiss.
 */
@Composable
private fun WhatsNewDialog(onDismiss: () -> Unit) {
    val entries = listOf(
        "Переделал структуру фильмов: теперь мы разделили всё по фильмам и сериалам, вы можете положить в папку «Просмотрено» сразу весь сериал (или несколько), поэтому теперь в последнем он добавляется один «блин»",
        "Вернул структуру фильмов как в телеке: некоторые фильмы идут без режиссёра или скрыто, поэтому мы добавили список рекомендуемых фильмов на главной странице, по которому можно определить, какой фильм сейчас проходит",
        "Добавили аналитику, чтобы делать приложение более стабильным и лучше понимать поведение пользователей",
    )
    Dialog(onDismissRequest = onDismiss) {
        // Modifier order matters: the background and border are drawn first and then the 24 dp
        // padding applies inside them. widthIn caps only the inner content, so the card can reach
        // 340 + 2 × 24 = 388 dp wide.
        Column(
            modifier = Modifier
                .background(Palette.card, RoundedCornerShape(20.dp))
                .border(1.dp, Palette.cardBorder, RoundedCornerShape(20.dp))
                .padding(24.dp)
                .widthIn(max = 340.dp)
        ) {
            Text(
                "Что нового в версии 26?",
                color = Palette.textPrimary,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
            Spacer(Modifier.height(14.dp))
            entries.forEach { line ->
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(bottom = 10.dp)
                ) {
                    // The 4 dp top padding moves the 8 dp dot down to sit beside the first text
                    // line, since the row aligns to the top for wrapped multi-line entries.
                    Box(
                        Modifier
                            .padding(top = 4.dp)
                            .size(8.dp)
                            .background(Palette.chipAccent, CircleShape)
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        line,
                        color = Palette.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // The button is a clickable Box rather than a Material Button. Height, colour and
            // shape are set directly, and the label uses the background colour for contrast
            // against the accent fill.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.chipAccent, RoundedCornerShape(14.dp))
                    .height(44.dp)
                    .clickable(onClick = onDismiss)
            ) {
                Text(
                    "Понятно",
                    color = Palette.background,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
                )
            }
        }
    }
}
