/*
 * Returns the repository's paged MovieModel flow for the given id list, with limit passed through
 * unchanged; empty lists and paging behaviour are left to the repository.
 */
package com.example.domain.usecase

import androidx.paging.PagingData
import com.example.domain.model.MovieModel
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow

class GetYouWatchMovieListUseCase(
    private val apiRepository: ApiRepository
) {
    operator fun invoke(
        limit: Int,
        youWatchMoviesIdsList: List<String>
    ): Flow<PagingData<MovieModel>> {
        return apiRepository.getYouWatchMovieList(limit, youWatchMoviesIdsList)
    }
}
