/*
 * Records the ad queue and current ad, then acts only for trailers whose token is known. A trailer
 * ad with a video URL enters full-screen ad mode with resume enabled and fires its impressions on
 * IO; otherwise the trailer stream loads at season 1, episode 1.
 */
package com.example.tvpresentation.screen.player

import androidx.lifecycle.viewModelScope
import com.example.domain.model.ReklamaAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Stores the Reklama queue; for trailers shows full-screen VAST when there is a video URL, otherwise loads the stream. */
internal fun NativePlayerViewModel.applyReklamaAd(q: List<ReklamaAd>, ad: ReklamaAd) {
    _state.value = _state.value.copy(
        reklamaQueue = q,
        reklamaAd = ad,
    )
    if (!_state.value.isTrailer) return
    val token = _state.value.token ?: return
    // Reads the ad back from the state just written, so it is the ad passed in.
    val v = _state.value.reklamaAd?.videoUrl
    if (!v.isNullOrBlank()) {
        _state.value = _state.value.copy(
            isShowingReklama = true,
            currentReklamaIndex = q.size,
            pendingReklamaStreamToken = token,
            resumeAfterReklama = true,
        )
        _state.value.reklamaAd?.impressionUrls?.takeIf { it.isNotEmpty() }?.let { urls ->
            viewModelScope.launch(Dispatchers.IO) { fireTrackingUrlsUseCase(urls) }
        }
    } else {
        loadStream(token, _state.value.translationId, 1, 1, forTrailer = true)
    }
}
