/*
 * Returns a paged Flow of MovieModel for a limit and a free-form map of string parameters, both
 * passed to the repository untouched, so the map's keys and values must be ones the repository
 * accepts.
 */
package com.example.domain.usecase

import androidx.paging.PagingData

import com.example.domain.model.MovieModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class GetMovieListByParameters(private val apiRepository: ApiRepository) {
    operator fun invoke(limit: Int, otherParameters: Map<String, String>): Flow<PagingData<MovieModel>> {
        return apiRepository.getMovieListByParameters(
            limit,
            otherParameters
        )
    }
}
