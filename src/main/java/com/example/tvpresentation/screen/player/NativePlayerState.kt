/*
 * Holds the native player's state as one immutable value: loading and error, the HLS URL with meta
 * and stream data, the chosen translation, season, episode and quality, ads, and resume positions.
 * Being a data class, each change is made with copy and produces a new value.
 */
package com.example.tvpresentation.screen.player

import com.example.domain.model.PlayerMetaModel
import com.example.domain.model.PlayerStreamModel
import com.example.domain.model.ReklamaAd

/**
 * Defaults start at season 1, episode 1 and translation 0, with pendingFromBeginning true; both
 * maps group sets of translation ids under a string episode key.
 */
data class NativePlayerState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val hlsUrl: String? = null,
    val meta: PlayerMetaModel? = null,
    val stream: PlayerStreamModel? = null,
    val translationId: Int = 0,
    val season: Int = 1,
    val episode: Int = 1,
    val quality: String? = null,
    val token: String? = null,
    val isTrailer: Boolean = false,
    val reklamaAdQueue: List<ReklamaAd> = emptyList(),
    val reklamaAd: ReklamaAd? = null,
    val showVideoAdBeforePlayback: Boolean = false,
    val reklamaInterstitialTotal: Int = 0,
    val pendingToken: String? = null,
    val savedPositionMs: Long = 0L,
    val initialSeekMs: Long? = null,
    val pendingFromBeginning: Boolean = true,
    val failedTranslationIdsByEpisodeKey: Map<String, Set<Int>> = emptyMap(),
    val allowedTranslationIdsByEpisodeKey: Map<String, Set<Int>> = emptyMap(),
)
