/*
 * Exposes adding a movie to favorites as a callable object that returns the repository's Boolean
 * result flow as is, with no extra logic.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class AddMovieToFavoriteUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(movieId: String): Flow<ResultModel<Boolean>> {
        return apiRepository.addMovieToFavorite(movieId)
    }
}
