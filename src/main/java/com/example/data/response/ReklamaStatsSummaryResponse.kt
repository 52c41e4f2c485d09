/*
 * Holds aggregate view, click and click-through totals, read from snake_case JSON keys through the
 * SerialName mappings.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing JSON key leaves its field at zero.
 */
@Serializable
data class ReklamaStatsSummaryResponse(
    @SerialName("total_views")
    val totalViews: Int = 0,
    @SerialName("total_clicks")
    val totalClicks: Int = 0,
    @SerialName("total_ctr")
    val totalCtr: Double = 0.0
)
