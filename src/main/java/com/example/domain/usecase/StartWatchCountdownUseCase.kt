/*
 * Starts a watch countdown for a user in a room and returns the repository's Boolean result
 * unchanged.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class StartWatchCountdownUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(roomCode: String, userId: Long): Boolean = repo.startWatchCountdown(roomCode, userId)
}
