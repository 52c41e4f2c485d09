/*
 * Forwards a playback toggle action for a user in a room to the API repository and returns the
 * repository's Int result unchanged.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class SendPlaybackToggleUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(roomCode: String, userId: Long, action: String): Int = repo.sendPlaybackToggle(roomCode, userId, action)
}
