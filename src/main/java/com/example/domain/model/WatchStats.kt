/*
 * Holds viewing statistics: total, month and week durations, counts, and top genres and countries
 * as string-integer pairs.
 */
package com.example.domain.model

data class WatchStats(
    val totalWatchedMs: Long,
    val monthWatchedMs: Long,
    val weekWatchedMs: Long,
    val completedMovies: Int,
    val topGenres: List<Pair<String, Int>>,
    val topCountries: List<Pair<String, Int>>,
    val sessionsCount: Int,
    val dailyRecordMs: Long,
)
