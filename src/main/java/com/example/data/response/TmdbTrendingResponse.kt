/*
 * The backend's trending-movies payload decoded, with each item reduced to a domain TmdbMovie.
 */
package com.example.data.response

import com.example.domain.model.TmdbMovie
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The backend's TMDB proxy (`tmdb/trending`): `{ "results": [ {id, title, vote_average}, ... ] }`. */
@Serializable
data class TmdbTrendingResponse(
    val results: List<TmdbTrendingItem> = emptyList(),
)

@Serializable
data class TmdbTrendingItem(
    val id: Int,
    val title: String = "",
    @SerialName("vote_average") val voteAverage: Double = 0.0,
)

/**
 * The title is not carried over; only the id and the vote average become the rating.
 */
fun TmdbTrendingItem.toTmdbMovie(): TmdbMovie = TmdbMovie(
    id = id,
    rating = voteAverage,
)
