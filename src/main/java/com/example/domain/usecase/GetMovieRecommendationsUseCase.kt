/*
 * Requests movie recommendations for one movie and genre together with optional profile and
 * favorite lists, returning the repository's MovieModel list.
 */
package com.example.domain.usecase

import com.example.domain.model.MovieModel
import com.example.domain.repository.ApiRepository

class GetMovieRecommendationsUseCase(private val repo: ApiRepository) {
    /**
     * A call with only movieId and genre asks for 5 results with all five preference lists empty,
     * and every argument is forwarded in declared order.
     */
    suspend operator fun invoke(
        movieId: Long,
        genre: String,
        limit: Int = 5,
        profileGenres: List<String> = emptyList(),
        profileCountries: List<String> = emptyList(),
        favGenres: List<String> = emptyList(),
        favDirectors: List<String> = emptyList(),
        favCountries: List<String> = emptyList()
    ): List<MovieModel> =
        repo.getMovieRecommendations(
            movieId, genre, limit,
            profileGenres, profileCountries,
            favGenres, favDirectors, favCountries
        )
}
