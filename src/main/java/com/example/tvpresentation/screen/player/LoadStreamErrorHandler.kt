/*
 * Turns a stream-load exception into view model state: loading stops, and the exception message
 * becomes a readable player error.
 */
package com.example.tvpresentation.screen.player

import com.example.domain.model.PlayerStreamModel
import com.example.domain.model.ResultModel
import kotlinx.coroutines.flow.FlowCollector

internal fun NativePlayerViewModel.handleLoadStreamError(collector: FlowCollector<ResultModel<PlayerStreamModel?>>, e: Throwable) {
    _state.value = _state.value.copy(
        isLoading = false,
        error = toFriendlyPlayerError(e.message),
    )
}
