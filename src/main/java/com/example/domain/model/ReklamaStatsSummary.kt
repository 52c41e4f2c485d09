package com.example.domain.model

/** Totals over all campaigns of a stats period. */
data class ReklamaStatsSummary(
    val totalViews: Int,
    val totalClicks: Int,
    val totalCtr: Double,
)
