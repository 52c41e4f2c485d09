/*
 * Playback position by season and episode; translation id and total duration default to zero.
 */
package com.example.domain.model

data class WatchProgress(
    val season: Int,
    val episode: Int,
    val positionMs: Long,
    val translationId: Int = 0,
    val totalDurationMs: Long = 0L,
)
