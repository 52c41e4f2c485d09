/*
 * Sends an emoji reaction for a user in a watch room and returns the repository's Boolean result
 * unchanged.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class SendWatchReactionUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(roomCode: String, userId: Long, emoji: String): Boolean = repo.sendWatchReaction(roomCode, userId, emoji)
}
