/*
 * Holds a decoded player metadata reply and converts it into the domain PlayerMetaModel, filling
 * absent JSON fields with defaults and empty lists.
 */
package com.example.data.response

import com.example.domain.model.PlayerMetaModel
import com.example.domain.model.PlayerSeason
import com.example.domain.model.PlayerTranslation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the JSON take the defaults: isSerial false, defaultTranslation 0, and null for
 * the lists.
 */
@Serializable
data class PlayerMetaResponse(
    val status: String,
    val message: String? = null,
    @SerialName("is_serial") val isSerial: Boolean = false,

    val translations: List<PlayerTranslationItem>? = null,

    val seasons: List<PlayerSeasonItem>? = null,

    @SerialName("default_translation") val defaultTranslation: Int = 0,
    @SerialName("quality_names") val qualityNames: List<String>? = null
)

/**
 * Null lists, including each season's episodes, become empty lists, and status and message are not
 * carried into the model.
 */
fun PlayerMetaResponse.toPlayerMetaModel(): PlayerMetaModel {
    return PlayerMetaModel(
        isSerial,
        translations.orEmpty().map { PlayerTranslation(it.id, it.label, it.uhd) },
        seasons.orEmpty().map { PlayerSeason(it.season, it.episodes.orEmpty()) },
        defaultTranslation,
        qualityNames.orEmpty()
    )
}
