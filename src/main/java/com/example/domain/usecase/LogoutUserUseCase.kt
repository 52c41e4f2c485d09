/*
 * Logs out by delegating to local storage; no API repository is involved.
 */
package com.example.domain.usecase

import com.example.domain.repository.LocalStorageRepository

class LogoutUserUseCase(
    private val localStorageRepository: LocalStorageRepository
) {
    operator fun invoke() {
        localStorageRepository.logoutUser()
    }
}
