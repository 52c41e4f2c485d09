/*
 * Returns the flag from localStorageRepository.getShowAdsForAdminVip, asking the repository again
 * on every invoke call and keeping no copy.
 */
package com.example.domain.usecase

import com.example.domain.repository.LocalStorageRepository

class GetShowAdsForAdminVipUseCase(private val localStorageRepository: LocalStorageRepository) {
    operator fun invoke(): Boolean {
        return localStorageRepository.getShowAdsForAdminVip()
    }
}
