/*
 * Bundles player choices: translations, seasons, quality names and per-episode translation lists
 * keyed by string, which default to empty.
 */
package com.example.domain.model

data class PlayerMetaModel(
    val isSerial: Boolean,
    val translations: List<PlayerTranslation>,
    val seasons: List<PlayerSeason>,
    val defaultTranslationId: Int,
    val qualityNames: List<String>,
    val episodeTranslations: Map<String, List<PlayerTranslation>> = emptyMap()
)
