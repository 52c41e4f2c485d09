/*
 * Registers a push token for a user id, returning the repository's Boolean result unchanged.
 */
package com.example.domain.usecase

import com.example.domain.repository.ApiRepository

class RegisterFcmTokenUseCase(
        private val apiRepository: ApiRepository
) {
    suspend operator fun invoke(token: String, userId: Long): Boolean {
        return apiRepository.registerFcmToken(token, userId)
    }
}
