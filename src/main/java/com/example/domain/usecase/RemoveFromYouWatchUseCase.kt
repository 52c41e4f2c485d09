/*
 * Removes a movie id from the list via the repository, returning its ResultModel<Boolean> flow
 * without transformation.
 */
package com.example.domain.usecase

import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow

class RemoveFromYouWatchUseCase(
    private val apiRepository: ApiRepository
) {
    operator fun invoke(movieId: String): Flow<ResultModel<Boolean>> {
        return apiRepository.removeFromYouWatch(movieId)
    }
}
