/*
 * Sends a chat message with the sender's id, display name and group, plus optional movie details
 * and a reply target that default to null, returning the repository's Boolean.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class SendChatMessageUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(
        userId: Long,
        displayName: String,
        userGroup: Int,
        message: String,
        movieId: Long? = null,
        movieTitle: String? = null,
        moviePoster: String? = null,
        replyToId: Int? = null
    ): Boolean = repo.sendChatMessage(userId, displayName, userGroup, message, movieId, movieTitle, moviePoster, replyToId)
}
