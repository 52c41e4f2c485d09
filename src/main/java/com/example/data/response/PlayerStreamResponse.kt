/*
 * Describes the player stream API payload for kotlinx serialization; only status is required, and
 * omitted fields default to null or false.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys skip_time and is_serial map onto skipTime and isSerial.
 */
@Serializable
data class PlayerStreamResponse(
    val status: String,
    val message: String? = null,
    val qualities: List<PlayerQualityItem>? = null,
    val subtitles: List<PlayerSubtitleItem>? = null,
    @SerialName("skip_time") val skipTime: List<PlayerSkipRange>? = null,
    val translations: List<PlayerTranslationItem>? = null,
    val seasons: List<PlayerSeasonItem>? = null,
    @SerialName("is_serial") val isSerial: Boolean = false,
)
