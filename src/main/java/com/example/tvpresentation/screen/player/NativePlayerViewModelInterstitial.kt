/*
 * Chooses between showing a full-screen VAST ad and loading the main stream directly. If no ad has
 * a non-blank videoUrl, the pending stream target is applied and the stream loads with the current
 * translation, season and episode.
 */
package com.example.tvpresentation.screen.player

import androidx.lifecycle.viewModelScope
import com.example.domain.model.ReklamaAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fullscreen video ad before the stream; falls back to direct [loadStream] when list has no VAST.
 */
internal fun NativePlayerViewModel.applyInterstitialBeforeStream(
    list: List<ReklamaAd>,
    tokenMovie: String,
    fromBeginningAfterAds: Boolean,
) {
    val firstVast = list.firstOrNull { !it.videoUrl.isNullOrBlank() }
    if (firstVast != null) {
        val startIdx = list.indexOf(firstVast)
        // Ads before the first VAST entry are dropped; e.g. [a, b, v, c], where v is the first
        // with a video, leaves [v, c].
        val trimmed = list.drop(startIdx)
        _state.value = _state.value.copy(
            isShowingReklama = true,
            reklamaQueue = trimmed,
            currentReklamaIndex = trimmed.size,
            reklamaAd = trimmed.first(),
            pendingReklamaStreamToken = tokenMovie,
            resumeAfterReklama = fromBeginningAfterAds,
        )
        // Only the first ad's impressions fire here, on the IO dispatcher, after state is set.
        trimmed.first().impressionUrls.takeIf { it.isNotEmpty() }?.let { urls ->
            viewModelScope.launch(Dispatchers.IO) { fireTrackingUrlsUseCase(urls) }
        }
    } else {
        applyPendingStreamTargetIfAny()
        loadStream(
            tokenMovie,
            _state.value.translationId,
            _state.value.season,
            _state.value.episode,
            forTrailer = false,
        )
    }
}
