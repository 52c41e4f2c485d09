/*
 * Serializable season number with an episode list that decodes to null when absent.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSeasonItem(
    val season: Int,
    val episodes: List<Int>? = null
)
