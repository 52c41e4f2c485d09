package com.example.data.source.local

import kotlinx.serialization.Serializable

/**
 * Represents a single viewing record, serialized via Kotlinx Serialization.
 */
@Serializable
data class ViewingSessionRecord(
    val movieId: Long,
    val title: String,
    val dateMs: Long,
    val durationWatchedMs: Long,
    val genres: List<String>,
    val countries: List<String>,
    val isSerial: Boolean,
    val season: Int = 0,
    val episode: Int = 0
)
