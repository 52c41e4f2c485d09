/*
 * Clears every favorite through the repository, taking no arguments and returning its Boolean
 * result flow as is.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class ClearAllFavoritesUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(): Flow<ResultModel<Boolean>> {
        return apiRepository.clearAllFavorites()
    }
}
