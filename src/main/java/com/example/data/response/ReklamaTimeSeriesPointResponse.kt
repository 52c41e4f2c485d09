/*
 * Holds one dated count of views and clicks; a missing JSON field takes its empty or zero default.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ReklamaTimeSeriesPointResponse(
    val date: String = "",
    val views: Int = 0,
    val clicks: Int = 0
)
