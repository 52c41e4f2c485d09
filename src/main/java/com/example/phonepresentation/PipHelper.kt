package com.example.phonepresentation

import androidx.compose.runtime.mutableStateOf

/** Singleton PiP state shared across the app. */
object PipHelper {
    /**
     * A plain field, so changing it never triggers recomposition.
     */
    var isPlayerVisible: Boolean = false

    /**
     * Compose state, so readers of isInPip recompose on change.
     */
    private val inPipState = mutableStateOf(false)
    var isInPip: Boolean
        get() = inPipState.value
        set(value) { inPipState.value = value }
}
