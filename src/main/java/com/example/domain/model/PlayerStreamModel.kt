/*
 * Bundles a stream's qualities, subtitles and skip ranges, with optional translation ids and
 * translations that default to null.
 */
package com.example.domain.model

data class PlayerStreamModel(
    val qualities: List<StreamQuality>,
    val subtitles: List<StreamSubtitle>,
    val skipTime: List<SkipRange>,
    val availableTranslationIds: Set<Int>? = null,
    val availableTranslations: List<PlayerTranslation>? = null
)
