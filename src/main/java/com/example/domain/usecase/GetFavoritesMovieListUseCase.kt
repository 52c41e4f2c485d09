/*
 * Returns a paged Flow of MovieModel for the given favorite ids by passing limit and the id list
 * to the repository, so the ids must already be known before this call.
 */
package com.example.domain.usecase

import androidx.paging.PagingData

import com.example.domain.model.MovieModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class GetFavoritesMovieListUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(limit: Int, favoritesMoviesIdsList: List<String>): Flow<PagingData<MovieModel>> {
        return apiRepository.getFavoritesMovieList(limit, favoritesMoviesIdsList)
    }
}
