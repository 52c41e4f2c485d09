/*
 * Returned from a DisposableEffect, so Compose calls dispose when the effect leaves composition,
 * which unregisters the listener passed in.
 */
package com.example.phonepresentation

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

/**
 * Снимает слушатель смены destination, когда composable уходит с экрана.
 */
class NavListenerDisposable(
    private val navController: NavHostController,
    private val listener: NavController.OnDestinationChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        // Removal matches by instance, so this must be the exact listener object that was added.
        navController.removeOnDestinationChangedListener(listener)
    }
}
