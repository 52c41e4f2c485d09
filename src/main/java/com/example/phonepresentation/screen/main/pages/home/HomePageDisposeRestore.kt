package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.runtime.DisposableEffectResult

// Resets the home scroll restoration flag when the effect leaves composition.
class HomePageDisposeRestore(private val vm: HomePageViewModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() { vm.resetHomeScrollRestored() }
}
