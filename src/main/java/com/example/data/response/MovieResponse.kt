package com.example.data.response

import com.example.domain.model.MovieModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One catalogue entry of the movie-list API. `category` is the comma-joined category ids
 * (e.g. "29" or "26,30"); `xfields` the extra fields as strings (iframe_url, poster, year, genres,
 * countries, directors, rating_kp, tmdb_id, kinopoisk_id, imdb_id, ...).
 */
@Serializable
data class MovieResponse(
    val id: Long,
    val title: String = "",
    val approve: Int = 0,
    val category: String = "",
    @SerialName("xfields") val xFields: Map<String, String> = emptyMap(),
)

/** Unparsable category ids are dropped. */
fun MovieResponse.toMovieModel(): MovieModel = MovieModel(
    id = id,
    title = title,
    category = category.split(",").mapNotNull { it.trim().toIntOrNull() },
    approve = approve,
    xFields = xFields,
)
