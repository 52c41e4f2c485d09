/*
 * Leaves a room for a user, returning the repository's Boolean result as is.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class LeaveWatchRoomUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(roomCode: String, userId: Long): Boolean =
            repo.leaveWatchRoom(roomCode, userId)
}
