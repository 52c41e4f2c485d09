package com.example.phonepresentation

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

/**
 * Восстанавливает исходную ориентацию (или UNSPECIFIED), когда composable уходит с экрана.
 */
class LockScreenOrientationDisposable(
    private val activity: Activity?,
    private val originalOrientation: Int?
) : DisposableEffectResult {
    /**
     * A null orientation falls back to UNSPECIFIED. A null activity makes this a no-op.
     */
    override fun dispose() {
        activity?.requestedOrientation = originalOrientation ?: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
