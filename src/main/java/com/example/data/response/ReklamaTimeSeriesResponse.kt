/*
 * Holds a deserialized list of time series points, which is empty when the timeseries key is
 * absent.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ReklamaTimeSeriesResponse(
    val timeseries: List<ReklamaTimeSeriesPointResponse> = emptyList()
)
