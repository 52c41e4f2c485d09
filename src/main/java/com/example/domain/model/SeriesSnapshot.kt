package com.example.domain.model

/**
 * What a series had when last checked: its highest season and the highest episode of each season.
 */
data class SeriesSnapshot(
    val totalSeasons: Int,
    val maxEpisodePerSeason: Map<Int, Int>,
)
