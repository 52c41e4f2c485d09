/*
 * Removes a favorite by id, forwarding the string to the repository and returning its Boolean
 * result flow unchanged.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository

import kotlinx.coroutines.flow.Flow

class DeleteFromFavoriteUseCase(private val apiRepository: ApiRepository) {
    operator fun invoke(id: String): Flow<ResultModel<Boolean>> {
        return apiRepository.deleteFromFavorite(id)
    }
}
