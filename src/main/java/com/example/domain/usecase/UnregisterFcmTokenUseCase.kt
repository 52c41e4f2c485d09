/*
 * Unregisters an FCM token through the API repository and returns the repository's Boolean result
 * unchanged.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class UnregisterFcmTokenUseCase(
    private val apiRepository: ApiRepository,
) {
    suspend operator fun invoke(token: String): Boolean = apiRepository.unregisterFcmToken(token)
}
