/*
 * Writes the show flag through setShowAdsForAdminVip on local storage; the call is synchronous and
 * returns nothing.
 */
package com.example.domain.usecase

import com.example.domain.repository.LocalStorageRepository

class SetShowAdsForAdminVipUseCase(private val localStorageRepository: LocalStorageRepository) {
    operator fun invoke(show: Boolean) {
        localStorageRepository.setShowAdsForAdminVip(show)
    }
}
