/*
 * Per-campaign statistics record that pairs raw counts (views, completions, skips, watched
 * seconds) with rates and averages.
 */
package com.example.domain.model

/**
 * Clicks, unique users, device splits, rates and averages default to zero, so building it from
 * only the required counts leaves those fields at zero.
 */
data class ReklamaCampaignStats(
    val campaignId: Int,
    val name: String,
    val views: Int,
    val clicks: Int = 0,
    val ctr: Double = 0.0,
    val totalWatchedSec: Int,
    val avgWatchSec: Double = 0.0,
    val completed: Int,
    val completionRate: Double = 0.0,
    val skipped: Int,
    val skipRate: Double = 0.0,
    val uniqueUsers: Int = 0,
    val frequency: Double = 0.0,
    val viewsPhone: Int = 0,
    val viewsTv: Int = 0,
    val avgSkippedSec: Double = 0.0
)
