/*
 * Checks the user's sign-in state once on entry and shows a spinner until that check stops
 * loading. After that it shows a TV modal navigation drawer beside a content area. One saved
 * integer, selectedItem, drives both which drawer item is highlighted and which page the content
 * area shows. Drawer clicks set it and close the drawer, and several pages change it again through
 * their callbacks. The sign-in result picks between the profile item and the login item, and
 * enables or dims the favorites and history items. GlowIcon draws each drawer icon with a tint and
 * a circular halo that depend on selection and availability.
 */
package com.example.tvpresentation.screen.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.DrawerValue
import androidx.tv.material3.Icon
import androidx.tv.material3.ModalNavigationDrawer
import androidx.tv.material3.NavigationDrawerItem
import androidx.tv.material3.NavigationDrawerItemDefaults
import androidx.tv.material3.Text
import androidx.tv.material3.rememberDrawerState
import com.example.domain.model.ResultModel
import com.example.phonepresentation.screen.content_request.ContentRequestScreen
import com.example.tvpresentation.palette
import com.example.tvpresentation.screen.main.pages.achievements.AchievementsPage
import com.example.tvpresentation.screen.main.pages.catalog.CatalogPage
import com.example.tvpresentation.screen.main.pages.favorite.FavoritePage
import com.example.tvpresentation.screen.main.pages.home.HomePage
import com.example.tvpresentation.screen.main.pages.profile.ProfilePage
import com.example.tvpresentation.screen.main.pages.search.SearchPage
import com.example.tvpresentation.screen.main.pages.settings.SettingsPage
import com.example.tvpresentation.screen.main.pages.statistics.StatisticsPage
import com.example.tvpresentation.screen.main.pages.you_watch.YouWatchPage
import org.koin.androidx.compose.koinViewModel

/**
 * Hosts every main page behind one drawer. The caller supplies navigation out of this screen: to
 * movie details with a content id, or to login. The view model comes from Koin by default.
 * Selection codes used below are 0 home, 1 search, 2 favorites, 3 watched history, 7 catalog, -1
 * profile, -2 settings, -3 statistics, -4 achievements and 6 content request. Logging out from the
 * profile page calls model.logout() and returns to code 0.
 */
@Composable
fun MainScreen(
    navigateToMovieDetailsScreen: (contentId: String) -> Unit,
    navigateToLoginScreen: () -> Unit,
    model: MainScreenViewModel = koinViewModel()
) {
    // Each emission of authState recomposes the screen. Its status drives the loading branch, and
    // its nullable Boolean data drives the drawer's account item and the enabled state of
    // favorites and history.
    val authState by model.authState.collectAsState()
    // Keyed on Unit, so checkAuth runs once when MainScreen enters composition, not on each
    // recomposition. It runs again only if the screen leaves the composition and comes back.
    LaunchedEffect(Unit) {
        model.checkAuth()
    }

    // While loading, only the spinner is composed. The else branch, with its rememberSaveable
    // selection and drawer state, is not composed. If status goes back to LOADING later, that
    // branch leaves the composition, and the selection restarts at 0 when it returns.
    if (authState.status == ResultModel.Status.LOADING) {
        Box(Modifier.fillMaxSize().background(palette.background), Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
    } else {
        // Position in this list is the selection code. Indices 0 and 1 are rendered by the take(2)
        // loop, and 2 and 3 are read by index further down. Reordering the list changes which page
        // each label opens.
        val menuItems = listOf(
            "Домашняя страница" to Icons.Default.Home,
            "Поиск" to Icons.Default.Search,
            "Избранное" to Icons.Default.Favorite,
            "Вы смотрели" to Icons.Default.Face,
        )

        // rememberSaveable keeps the selection across configuration changes. Any value not matched
        // by the when block below leaves the content area empty.
        var selectedItem by rememberSaveable { mutableIntStateOf(0) }
        // The drawer starts closed. Each page-selecting click closes it again with setValue, so
        // the chosen page is visible without a second key press.
        val drawerState = rememberDrawerState(DrawerValue.Closed)

        // The drawer lambda draws the menu. The trailing lambda draws the page for the current
        // selectedItem under the horizontal scrim gradient.
        ModalNavigationDrawer(
            drawerContent = {
                val shape = RoundedCornerShape(16.dp)
                val colors = NavigationDrawerItemDefaults.colors(
                    containerColor = Color.Transparent,
                    contentColor = palette.textSecondary.copy(alpha = 0.8f),
                    focusedContainerColor = Color.White.copy(alpha = 0.06f),
                    focusedContentColor = Color.White,
                    selectedContainerColor = palette.chipAccent.copy(alpha = 0.14f),
                    selectedContentColor = palette.chipAccent
                )

                val noBorder = Border(BorderStroke(0.dp, Color.Transparent), shape = shape)
                val focusedBorder = Border(
                    border = BorderStroke(1.dp, palette.chipAccent.copy(alpha = 0.45f)),
                    shape  = shape
                )
                val selectedBorder = Border(
                    border = BorderStroke(2.dp, palette.chipAccent),
                    shape  = shape
                )

                val drawerBorder = NavigationDrawerItemDefaults.border(
                    border = noBorder,
                    focusedBorder = focusedBorder,
                    selectedBorder = selectedBorder
                )


                Column(
                    modifier = Modifier
                        .background(
                            palette.secondaryBg,
                            RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp)
                        )
                        .fillMaxHeight()
                        .border(
                            BorderStroke(
                                1.dp,
                                Brush.verticalGradient(
                                    listOf(
                                        Color.White.copy(alpha = 0.06f),
                                        palette.chipAccent.copy(alpha = 0.28f),
                                        Color.White.copy(alpha = 0.06f),
                                    )
                                )
                            ),
                            shape = RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp)
                        )
                        .padding(horizontal = 10.dp, vertical = 14.dp)
                        .selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // App title shown at the top of the drawer column, above every item.
                    Text(
                        "HDSpinTV",
                        color = palette.chipAccent,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 14.dp, top = 2.dp, bottom = 6.dp)
                    )

                    // Comparing with true treats both null and false data as signed out. When
                    // signed in, the account item selects the profile page (-1) and closes the
                    // drawer.
                    if (authState.data == true) {
                        NavigationDrawerItem(
                            leadingContent = { GlowIcon(Icons.Default.AccountCircle, selectedItem == -1) },
                            selected = selectedItem == -1,
                            onClick = { selectedItem = -1; drawerState.setValue(DrawerValue.Closed) },
                            shape = NavigationDrawerItemDefaults.shape(shape),
                            colors = colors,
                            border = drawerBorder
                        ) {}
                    } else {
                        // When signed out, the same slot leaves this screen through
                        // navigateToLoginScreen and does not change selectedItem or close the
                        // drawer.
                        NavigationDrawerItem(
                            leadingContent = { GlowIcon(Icons.Default.ExitToApp, selectedItem == -1) },
                            selected = selectedItem == -1,
                            onClick = { navigateToLoginScreen() },
                            shape = NavigationDrawerItemDefaults.shape(shape),
                            colors = colors,
                            border = drawerBorder
                        ) {}
                    }

                    // Adds 8.dp on top of the column's 4.dp spacing to set the account item apart
                    // from the page items.
                    Spacer(Modifier.height(8.dp))

                    // The loop index doubles as the selection code. For example, "Поиск" has index
                    // 1, so clicking it sets selectedItem to 1, and the when block shows
                    // SearchPage.
                    menuItems.take(2).forEachIndexed { index, (title, icon) ->
                        NavigationDrawerItem(
                            leadingContent = { GlowIcon(icon, selectedItem == index) },
                            selected = selectedItem == index,
                            onClick = { selectedItem = index; drawerState.setValue(DrawerValue.Closed) },
                            shape = NavigationDrawerItemDefaults.shape(shape),
                            colors = colors,
                            border = drawerBorder
                        ) {
                            // Only the list-driven items and the favorites and history items carry
                            // a text label. The account, catalog and settings items pass an empty
                            // content lambda and show only their icon.
                            Text(title, fontSize = 13.sp)
                        }
                    }
                    // The catalog item uses code 7, which is outside the menuItems indices. It
                    // sits between Search and Favorites in the drawer without shifting their
                    // codes.
                    NavigationDrawerItem(
                        leadingContent = { GlowIcon(Icons.Default.VideoLibrary, selectedItem == 7) },
                        selected = selectedItem == 7,
                        onClick = { selectedItem = 7; drawerState.setValue(DrawerValue.Closed) },
                        shape = NavigationDrawerItemDefaults.shape(shape),
                        colors = colors,
                        border = drawerBorder,
                    ) {}
                    // Favorites is enabled only when signed in. The same condition goes to
                    // GlowIcon as allowed, which dims the icon to 0.3 alpha when the item is
                    // disabled.
                    NavigationDrawerItem(
                        leadingContent = { GlowIcon(menuItems[2].second, selectedItem == 2, authState.data == true) },
                        enabled = authState.data == true,
                        selected = selectedItem == 2,
                        onClick = { selectedItem = 2; drawerState.setValue(DrawerValue.Closed) },
                        shape = NavigationDrawerItemDefaults.shape(shape),
                        colors = colors,
                        border = drawerBorder
                    ) {
                        // The label comes from the same menuItems pair as the icon, so both change
                        // together if the list entry changes.
                        Text(menuItems[2].first, fontSize = 13.sp)
                    }
                    // Watched history follows the same sign-in gating as favorites, using
                    // menuItems index 3 and code 3.
                    NavigationDrawerItem(
                        leadingContent = { GlowIcon(menuItems[3].second, selectedItem == 3, authState.data == true) },
                        enabled = authState.data == true,
                        selected = selectedItem == 3,
                        onClick = { selectedItem = 3; drawerState.setValue(DrawerValue.Closed) },
                        shape = NavigationDrawerItemDefaults.shape(shape),
                        colors = colors,
                        border = drawerBorder
                    ) {
                        Text(menuItems[3].first, fontSize = 13.sp)
                    }
                    // Settings uses code -2. The settings page leads to statistics (-3),
                    // achievements (-4) and content request (6). None of those codes has a drawer
                    // item, so no drawer item looks selected while they are shown.
                    NavigationDrawerItem(
                        leadingContent = { GlowIcon(Icons.Default.Settings, selectedItem == -2) },
                        selected = selectedItem == -2,
                        onClick = { selectedItem = -2; drawerState.setValue(DrawerValue.Closed) },
                        shape = NavigationDrawerItemDefaults.shape(shape),
                        colors = colors,
                        border = drawerBorder
                    ) {}
                }
            },
            drawerState = drawerState,
            scrimBrush =  Brush.horizontalGradient(
                listOf(palette.background.copy(alpha = 0.9f), Color.Transparent)
            )
        ) {
            // A Material3 dark scheme mapped onto the app palette. Only case 6 uses it, wrapping
            // ContentRequestScreen in MaterialTheme so its Material3 components take these colors.
            // The scheme is rebuilt on every recomposition of the content lambda.
            val materialColorScheme = darkColorScheme(
                primary             = palette.chipAccent,
                onPrimary           = Color.Black,
                secondary           = palette.chipAccent,
                onSecondary         = Color.Black,
                background          = palette.background,
                onBackground        = palette.textPrimary,
                surface             = palette.backgroundCard,
                onSurface           = palette.textPrimary,
                surfaceVariant      = palette.chipBg,
                onSurfaceVariant    = palette.textSecondary,
                error               = Color(0xFFFF6B6B),
                outline             = palette.chipBorder,
            )

            // Every page gets the same 120.dp start inset and 40.dp top and end padding. Settings,
            // statistics, achievements and profile also get 40.dp bottom padding; the browsing
            // pages do not.
            when(selectedItem) {
                -2 -> SettingsPage(
                    Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp, bottom = 40.dp),
                    onStatisticsClick = { selectedItem = -3 },
                    onAchievementsClick = { selectedItem = -4 },
                    onRequestContentClick = { selectedItem = 6 },
                )
                -3 -> StatisticsPage(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp  , bottom = 40.dp)
                )
                -4 -> AchievementsPage(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp  , bottom = 40.dp)
                )
                // Home, search, favorites, history and catalog all receive the caller's
                // navigateToMovieDetailsScreen unchanged, so a click on content leaves MainScreen
                // through the same route.
                0 -> HomePage(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp),
                    navigateToMovieDetailsScreen = navigateToMovieDetailsScreen
                )
                1 -> SearchPage(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp),
                    navigateToMovieDetailsScreen = navigateToMovieDetailsScreen
                )
                // Favorites can be reached only through the drawer item, which is enabled only
                // when signed in.
                2 -> FavoritePage(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp),
                    navigateToMovieDetailsScreen = navigateToMovieDetailsScreen
                )
                // Watched history is gated the same way as favorites, through its drawer item.
                3 -> YouWatchPage(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp),
                    navigateToMovieDetailsScreen = navigateToMovieDetailsScreen
                )

                // The catalog page is reached only through its code-7 drawer item.
                7 -> CatalogPage(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp),
                    navigateToMovieDetailsScreen = navigateToMovieDetailsScreen
                )

                -1 -> ProfilePage(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(palette.background)
                        .padding(start = 120.dp, top = 40.dp, end = 40.dp, bottom = 40.dp),
                    onSettingsClick = { selectedItem = -2 },
                    onLogoutClick = { model.logout(); selectedItem = 0 },
                    onMovieClick = navigateToMovieDetailsScreen
                )

                // The content request page is reachable only from the settings page callback. It
                // is not wrapped in a background modifier like the other pages; only the 120.dp
                // start inset is applied.
                6 -> MaterialTheme(
                    colorScheme = materialColorScheme,
                    content = {
                        Box(Modifier.fillMaxSize().padding(start = 120.dp), contentAlignment = Alignment.TopStart) {
                            // onBack returns to home (0), not to settings, even though settings is
                            // the only page that opens this one.
                            ContentRequestScreen(
                                prefill = "_",
                                onBack = { selectedItem = 0 }
                            )
                        }
                    }
                )
            }
        }
    }
}

/**
 * Draws a drawer icon over a circular halo. Tint precedence goes selected first, then not allowed,
 * then default. For example, selected=true with allowed=false still gets the accent color, because
 * the first when branch wins.
 */
@Composable
private fun GlowIcon(
    icon: ImageVector,
    selected: Boolean,
    allowed: Boolean = true
) {
    val resolvedTint = when {
        selected -> palette.chipAccent
        !allowed -> palette.textSecondary.copy(alpha = 0.3f)
        else -> palette.textSecondary.copy(alpha = 0.75f)
    }
    // The inner boxes stack in order, so the 34.dp halo is drawn first and the 20.dp icon is
    // centered on top of it. The halo keeps its size at alpha 0 when not selected, so the icon's
    // footprint does not change on selection.
    Box(contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(
                    color = palette.chipAccent.copy(alpha = if (selected) 0.20f else 0f),
                    shape = CircleShape
                )
        )
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = resolvedTint,
            modifier = Modifier.size(20.dp)
        )
    }
}

@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
}
