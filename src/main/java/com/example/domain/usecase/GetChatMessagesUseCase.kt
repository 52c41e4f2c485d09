/*
 * Fetches chat messages for sinceId with a limit that defaults to 50, forwarding both values to
 * the repository and returning its list.
 */
package com.example.domain.usecase

import com.example.domain.model.ChatMessage
import com.example.domain.repository.ApiRepository

class GetChatMessagesUseCase(private val repo: ApiRepository) {
    suspend operator fun invoke(sinceId: Int, limit: Int = 50): List<ChatMessage> =
        repo.getChatMessages(sinceId, limit)
}
