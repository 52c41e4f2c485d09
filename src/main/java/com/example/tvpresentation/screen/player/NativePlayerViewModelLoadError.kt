/*
 * Ends loading and stores a friendly message derived from the throwable.
 */
package com.example.tvpresentation.screen.player

internal fun NativePlayerViewModel.applyLoadError(e: Throwable) {
    _state.value = _state.value.copy(
        isLoading = false,
        errorMessage = toFriendlyPlayerError(e.message),
    )
}
