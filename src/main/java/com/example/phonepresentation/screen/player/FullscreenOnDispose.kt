/*
 * Calls applyFullscreen with false for the stored activity when the Compose effect that returned
 * this result is disposed.
 */
package com.example.phonepresentation.screen.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class FullscreenOnDispose(private val activity: Activity) : DisposableEffectResult {
    override fun dispose() {
        applyFullscreen(activity, false)
    }
}
