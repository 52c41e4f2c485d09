/*
 * Suspends while the repository loads the MovieModel list for the given string ids, then returns
 * that list directly.
 */
package com.example.domain.usecase

import com.example.domain.model.MovieModel
import com.example.domain.repository.ApiRepository

class FetchMoviesForIdsUseCase(private val apiRepository: ApiRepository) {
    suspend operator fun invoke(ids: List<String>): List<MovieModel> {
        return apiRepository.fetchMoviesForIds(ids)
    }
}
