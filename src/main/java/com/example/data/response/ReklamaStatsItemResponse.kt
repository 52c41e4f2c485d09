/*
 * Holds one campaign's advertising statistics as decoded from a JSON response, mapping snake_case
 * keys onto Kotlin properties.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only campaign_id and name are required, so decoding fails without them; any other missing count
 * or rate decodes as zero rather than null.
 */
@Serializable
data class ReklamaStatsItemResponse(
    @SerialName("campaign_id")       val campaignId: Int,
    val name: String,
    val views: Int = 0,
    val clicks: Int = 0,
    val ctr: Double = 0.0,
    @SerialName("total_watched_sec") val totalWatchedSec: Int = 0,
    @SerialName("avg_watch_sec") val avgWatchSec: Double = 0.0,
    val completed: Int = 0,
    @SerialName("completion_rate") val completionRate: Double = 0.0,
    val skipped: Int = 0,
    @SerialName("skip_rate") val skipRate: Double = 0.0,
    @SerialName("unique_users") val uniqueUsers: Int = 0,
    val frequency: Double = 0.0,
    @SerialName("views_phone") val viewsPhone: Int = 0,
    @SerialName("views_tv") val viewsTv: Int = 0,
    @SerialName("avg_skipped_sec") val avgSkippedSec: Double = 0.0,
)
