/*
 * Clears the shared PipHelper.isPlayerVisible flag when the Compose effect that returned this
 * result is disposed.
 */
package com.example.phonepresentation.screen.player

import androidx.compose.runtime.DisposableEffectResult
import com.example.phonepresentation.PipHelper

class PlayerVisibilityOnDispose : DisposableEffectResult {
    override fun dispose() {
        PipHelper.isPlayerVisible = false
    }
}
