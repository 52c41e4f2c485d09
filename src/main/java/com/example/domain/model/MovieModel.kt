package com.example.domain.model

/**
 * A catalogue entry. xFields holds the server's extra fields as text (iframe_url, poster, year,
 * genres, tmdb_id, ...); category holds the category ids.
 */
data class MovieModel(
    val id: Long,
    val title: String,
    val category: List<Int> = emptyList(),
    val approve: Int = 0,
    val xFields: Map<String, String> = emptyMap(),
)
