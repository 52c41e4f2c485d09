/*
 * Finds MovieModel entries for the given TMDB ids through a single suspending repository call.
 */
package com.example.domain.usecase

import com.example.domain.model.MovieModel
import com.example.domain.repository.ApiRepository

class SearchMoviesByTmdbIdsUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(tmdbIds: List<Int>): List<MovieModel> =
            repo.searchMoviesByTmdbIds(tmdbIds)
}
