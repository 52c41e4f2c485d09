package com.example.domain.model

/** Views and clicks of one time step (date as text). */
data class ReklamaTimeSeriesPoint(
    val date: String,
    val views: Int,
    val clicks: Int,
)
