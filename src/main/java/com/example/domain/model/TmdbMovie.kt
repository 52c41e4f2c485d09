package com.example.domain.model

/**
 * A trending entry from TMDB, matched to the catalogue by its id.
 */
data class TmdbMovie(
    val id: Int,
    val rating: Double,
)
