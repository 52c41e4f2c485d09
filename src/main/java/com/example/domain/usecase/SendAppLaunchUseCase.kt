/*
 * Reports an app launch through ReklamaRepository with the device type, a possibly null cached
 * user id, app and OS versions and country, and returns the random UUID sent as the install
 * reference; each call makes a new one.
 */
package com.example.domain.usecase

import com.example.domain.provider.AppVersionProvider
import com.example.domain.provider.OsVersionProvider
import com.example.domain.provider.ReklamaApiDeviceTypeResolver
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.repository.ReklamaRepository
import java.util.Locale
import java.util.UUID

class SendAppLaunchUseCase(
    private val reklamaRepository: ReklamaRepository,
    private val localStorageRepository: LocalStorageRepository,
    private val reklamaApiDeviceTypeResolver: ReklamaApiDeviceTypeResolver,
    private val appVersionProvider: AppVersionProvider,
    private val osVersionProvider: OsVersionProvider,
) {
    suspend operator fun invoke(): String {
        val deviceType = reklamaApiDeviceTypeResolver.forApi()
        val userId: Long? = localStorageRepository.getCachedUserId()
        val installReference = UUID.randomUUID().toString()
        // Blank version strings are sent as null, not empty.
        val appVersion = appVersionProvider.getVersion().takeIf { it.isNotBlank() }
        val osVersion = osVersionProvider.getOsVersion().takeIf { it.isNotBlank() }
        // Only a two-letter country code is sent; an empty one from a language-only locale becomes
        // null.
        val country = Locale.getDefault().country.takeIf { it.length == 2 }
        reklamaRepository.sendAppLaunch(userId, deviceType, installReference, appVersion, country, osVersion)
        return installReference
    }
}
