/*
 * Holds one season decoded from JSON with kotlinx.serialization.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing episodes_count decodes as 0, and a missing episodes field decodes as null.
 */
@Serializable
data class AllohaSeason(
    val season: Int,
    @SerialName("episodes_count") val episodesCount: Int = 0,
    val episodes: List<AllohaEpisode>? = null
)
