/*
 * Asks whether a movie id is among the favorites by forwarding the id to the repository and
 * returning its Boolean result flow unchanged.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class CheckMovieInFavoriteUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(movieId: String): Flow<ResultModel<Boolean>> {
        return apiRepository.checkMovieInFavorite(movieId)
    }
}
