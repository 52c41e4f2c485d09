/*
 * Serializable episode number with its optional list of translations.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class AllohaEpisode(
    val episode: Int,
    val translations: List<AllohaTranslation>? = null,
)
