/*
 * Looks up saved watch progress for a token with a direct, non-suspending repository call; a null
 * result passes through.
 */
package com.example.domain.usecase

import com.example.domain.model.WatchProgress
import com.example.domain.repository.ApiRepository

class GetWatchProgressUseCase(
        private val apiRepository: ApiRepository
) {
    operator fun invoke(token: String): WatchProgress? {
        return apiRepository.getWatchProgress(token)
    }
}
