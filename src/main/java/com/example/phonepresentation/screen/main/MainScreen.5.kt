package com.example.phonepresentation.screen.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.domain.model.ResultModel
import com.example.phonepresentation.palette

// Navigation rail content and the small state readers used by the main screen.
private fun readAlpha(state: State<Float>): Float = state.value

@Composable
private fun ColumnScope.NavigationRailContent(
    selectedPage: Int,
    model: MainScreenViewModel,
    state: State<ResultModel<Boolean>>,
) {
    // With the equal-weight spacer after the items, this splits the spare height evenly, so the
    // items sit centred in the rail.
    Spacer(modifier = Modifier.weight(1f))
    // Each third value is the page index given to updateSelectedPage and compared with
    // selectedPage, so it must match the page it opens.
    listOf(
        Triple(Icons.Default.Home, "Главная", 0),
        Triple(Icons.Default.GridView, "Каталог", 1),
        Triple(Icons.Default.Favorite, "Избранное", 2),
        Triple(Icons.AutoMirrored.Filled.Chat, "Чат", 3),
        Triple(Icons.Default.AccountCircle, "Профиль", 4),
    ).forEach { (icon, label, page) ->
        // The favourites tab is only enabled when the result data is true.
        val favoritesDisabled = page == 2 && readResult(state).data != true
        // Exactly one item is highlighted when selectedPage is 0 to 4, and none for any other
        // value.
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
 * Reading state.value during composition subscribes the caller, so the rail recomposes when the
 * result changes.
 */
private fun readResult(state: State<ResultModel<Boolean>>): ResultModel<Boolean> = state.value

private fun readVersionCheck(state: State<VersionCheckState>): VersionCheckState = state.value

private fun readDownload(state: State<DownloadState>): DownloadState = state.value
