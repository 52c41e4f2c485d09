/*
 * Joins a room under a display name and returns the WatchRoom, throwing IllegalStateException via
 * error() when the repository yields null.
 */
package com.example.domain.usecase

import com.example.domain.model.WatchRoom
import com.example.domain.repository.ApiRepository

class JoinWatchRoomUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(roomCode: String, userId: Long, displayName: String): WatchRoom =
            repo.joinWatchRoom(roomCode, userId, displayName) ?: error("комната не найдена")
}
