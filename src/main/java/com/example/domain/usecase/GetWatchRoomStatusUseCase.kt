/*
 * Fetches a room's status for a user since a given reaction id, throwing IllegalStateException
 * through error() when the repository returns null.
 */
package com.example.domain.usecase

import com.example.domain.model.WatchRoomStatusUpdate
import com.example.domain.repository.ApiRepository

class GetWatchRoomStatusUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(
            roomCode: String,
            userId: Long,
            sinceReactionId: Int
    ): WatchRoomStatusUpdate =
        repo.getWatchRoomStatus(roomCode, userId, sinceReactionId) ?: error("нет статуса комнаты")
}
