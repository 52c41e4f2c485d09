/*
 * Serializable stats list alone, with no summary; a missing list decodes as empty.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ReklamaStatsResponse(
    val stats: List<ReklamaStatsItemResponse> = emptyList()
)
