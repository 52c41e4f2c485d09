/*
 * Preview screen states: Loading, a loaded ad (Success), or an Error message.
 */
package com.example.phonepresentation.screen.reklama

import com.example.domain.model.ReklamaAd

sealed class ReklamaPreviewState {
    data object Loading : ReklamaPreviewState()

    data class Success(
        val ad: ReklamaAd
    ) : ReklamaPreviewState()

    data class Error(val message: String) : ReklamaPreviewState()
}
