package com.example.phonepresentation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.phonepresentation.screen.settings.SettingsScreen

/**
 * Navigation entry content that shows [SettingsScreen] with its default arguments.
 */
internal val settingsScreenEntry: @Composable (NavBackStackEntry) -> Unit =
    { _ ->
        SettingsScreen()
    }
