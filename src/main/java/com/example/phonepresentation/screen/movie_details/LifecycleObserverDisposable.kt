/*
 * Removes a stored lifecycle observer from its owner when a Compose DisposableEffect is disposed,
 * pairing each addObserver with a cleanup.
 */
package com.example.phonepresentation.screen.movie_details

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
