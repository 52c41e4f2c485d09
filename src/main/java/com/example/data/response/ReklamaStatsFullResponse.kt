/*
 * Serializable stats list with an optional summary; missing fields decode as an empty list or
 * null.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ReklamaStatsFullResponse(
    val stats: List<ReklamaStatsItemResponse> = emptyList(),
    val summary: ReklamaStatsSummaryResponse? = null
)
