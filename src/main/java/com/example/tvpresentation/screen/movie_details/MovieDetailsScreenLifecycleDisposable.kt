/*
 * Removes the observer that MovieDetailsScreen added once Compose disposes that effect, either on
 * leaving composition or on a key change, from the same lifecycle it was added to.
 */
package com.example.tvpresentation.screen.movie_details

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MovieDetailsScreenLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
