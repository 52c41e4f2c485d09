/*
 * Passes a stats event type and an optional registered flag to the API repository; when the flag
 * is omitted, null goes through as is.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class SendStatsEventUseCase(
    private val apiRepository: ApiRepository,
) {
    suspend operator fun invoke(eventType: String, registered: Boolean? = null) {
        apiRepository.sendStatsEvent(eventType, registered)
    }
}
