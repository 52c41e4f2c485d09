/*
 * Holds one translation option decoded from JSON, with its quality flags and resolutions.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; any other field absent from the JSON takes its declared default.
 */
@Serializable
data class AllohaTranslation(
    val id: Int,
    val name: String,
    val quality: String? = null,
    val uhd: Boolean = false,
    @SerialName("has_ads") val hasAds: Boolean = false,
    val resolutions: List<Int> = emptyList()
)
