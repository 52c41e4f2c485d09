/*
 * Lays out an optional navigation rail and, beside it, five full-size page layers stacked in one
 * Box, all sharing one modifier. The page index sets each layer's graphics-layer values through
 * its helper, and it decides which layer gets the higher zIndex. Caller callbacks pass straight to
 * the pages, except the six profile buttons, which go through helper wrappers.
 */
package com.example.phonepresentation.screen.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationRail
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import com.example.phonepresentation.palette
import com.example.phonepresentation.screen.main.pages.catalog.CatalogPage
import com.example.phonepresentation.obsidian.screen.chat.NewChatPage as ChatPage
import com.example.phonepresentation.screen.main.pages.favorite.FavoritePage
import com.example.phonepresentation.screen.main.pages.home.HomePage
import com.example.phonepresentation.obsidian.screen.profile.NewProfilePage as ProfilePage

// Lays out the main screen's navigation rail and the page stack beside it. Uses these
// helpers declared elsewhere in this file:
// fun dataState(state: State<UiState<Boolean>>): UiState<Boolean>
// fun railContent(page: Int, model: MainScreenViewModel, state: State<UiState<Boolean>>, scope: ColumnScope)
// fun pageLayer0(page: Int, scope: GraphicsLayerScope)
// fun pageLayer1(page: Int, scope: GraphicsLayerScope)
// fun pageLayer2(page: Int, scope: GraphicsLayerScope)
// fun pageLayer3(page: Int, scope: GraphicsLayerScope)
// fun pageLayer4(page: Int, scope: GraphicsLayerScope)
// fun profileAction1(onAction: () -> Unit)
// fun profileAction2(onAction: () -> Unit)
// fun profileAction3(onAction: () -> Unit)
// fun profileAction4(onAction: () -> Unit)
// fun profileAction5(onAction: () -> Unit)
// fun profileAction6(onAction: () -> Unit)
@Composable
fun MainScreenPages(
   page: Int,
   showRail: Boolean,
   paddingValues: PaddingValues,
   model: MainScreenViewModel,
   state: State<UiState<Boolean>>,
   onPageChange: (Int) -> Unit,
   onPageClick: (Int) -> Unit,
   onAction1: () -> Unit,
   onAction2: () -> Unit,
   onAction3: () -> Unit,
   onAction4: () -> Unit,
   onAction5: () -> Unit,
   onAction6: () -> Unit,
   onBack: () -> Unit,
) {
   // Background comes before padding, so the colour fills the bottom inset while content sits
   // above it; only the bottom value of paddingValues is used.
   val pageModifier = Modifier
      .fillMaxSize()
      .background(palette.background)
      .padding(bottom = paddingValues.calculateBottomPadding())

   Row(
      modifier = Modifier.fillMaxSize(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
   ) {
      // With showRail false the rail is not composed, and the weighted page Box takes the full row
      // width.
      if (showRail) NavigationRail(
         containerColor = palette.secondaryBg,
      ) {
         // this is the rail's ColumnScope, handed to the helper so it can add items to the rail
         // column.
         railContent(page, model, state, this)
      }
      // All pages stay composed; the current one is drawn on top.
      Box(
         modifier = Modifier
            .weight(1f)
            .fillMaxSize(),
         contentAlignment = Alignment.TopStart,
      ) {
         // The home layer is raised only when page is 0. Layers with equal zIndex draw in
         // declaration order, so a page outside 0 to 4 leaves every layer at 0 and the profile
         // layer on top.
         Box(
            modifier = pageModifier
               .graphicsLayer { pageLayer0(page, this) }
               .zIndex(if (page == 0) 1f else 0f),
            contentAlignment = Alignment.TopStart,
         ) {
            // showLogin is true only when data is exactly true; false or null both give false.
            // onPageChange also serves as the login handler.
            HomePage(
               Modifier.fillMaxSize(),
               onPageClick = onPageClick,
               showLogin = dataState(state).data == true,
               onLoginClick = onPageChange,
               onPhoneClick = onAction1,
            )
         }
         // The catalog layer is raised when page is 1.
         Box(
            modifier = pageModifier
               .graphicsLayer { pageLayer1(page, this) }
               .zIndex(if (page == 1) 1f else 0f),
            contentAlignment = Alignment.TopStart,
         ) {
            // Gets the same login flag and callbacks as the home page.
            CatalogPage(
               Modifier.fillMaxSize(),
               onPageClick = onPageClick,
               showLogin = dataState(state).data == true,
               onLoginClick = onPageChange,
               onPhoneClick = onAction1,
            )
         }
         // The favorites layer is raised when page is 2.
         Box(
            modifier = pageModifier
               .graphicsLayer { pageLayer2(page, this) }
               .zIndex(if (page == 2) 1f else 0f),
            contentAlignment = Alignment.TopStart,
         ) {
            // enabled repeats the zIndex check, so this page is enabled only while it is the
            // raised layer.
            FavoritePage(
               Modifier.fillMaxSize(),
               onPageClick = onPageClick,
               enabled = page == 2,
            )
         }
         // The chat layer is raised when page is 3.
         Box(
            modifier = pageModifier.graphicsLayer { pageLayer3(page, this) }.zIndex(if (page == 3) 1f else 0f),
            contentAlignment = Alignment.TopStart,
         ) {
            // Gets only the page-click callback.
            ChatPage(
               Modifier.fillMaxSize(),
               onPageClick = onPageClick,
            )
         }
         // The profile layer is raised when page is 4.
         Box(
            modifier = pageModifier.graphicsLayer { pageLayer4(page, this) }.zIndex(if (page == 4) 1f else 0f),
            contentAlignment = Alignment.TopStart,
         ) {
            // Each button passes the caller's callback of the same number into its matching
            // profileAction helper; logout maps to onBack.
            ProfilePage(
               onActionButton1 = { profileAction1(onAction1) },
               onActionButton2 = { profileAction2(onAction2) },
               onActionButton3 = { profileAction3(onAction3) },
               onActionButton4 = { profileAction4(onAction4) },
               onActionButton5 = { profileAction5(onAction5) },
               onActionButton6 = { profileAction6(onAction6) },
               onLoginClick = onPageChange,
               onPageClick = onPageClick,
               onLogoutClick = onBack,
               modifier = Modifier.fillMaxSize(),
            )
         }
      }
   }
}
