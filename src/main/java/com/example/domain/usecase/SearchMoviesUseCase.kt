/*
 * Searches movies by title via the repository, with limit defaulting to 50 when not given.
 */
package com.example.domain.usecase

import com.example.domain.model.MovieModel
import com.example.domain.repository.ApiRepository

class SearchMoviesUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(query: String, limit: Int = 50): List<MovieModel> =
            repo.searchMoviesByTitle(query, limit)
}
