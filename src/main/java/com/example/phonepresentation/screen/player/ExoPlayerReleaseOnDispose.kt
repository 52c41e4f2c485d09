/*
 * Releases the held ExoPlayer when the Compose effect that returned this result is disposed.
 */
package com.example.phonepresentation.screen.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Освобождает ExoPlayer при dispose эффекта.
 */
class ExoPlayerReleaseOnDispose(private val exoPlayer: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        // A null player makes dispose do nothing.
        exoPlayer?.release()
    }
}
