/*
 * Implements LocalStorageRepository by delegating each call to LocalStorageSource. Most getters
 * and setters pass values through unchanged. Only the current-user getters reshape what they read,
 * turning non-positive ids and blank names into null so callers can test one condition.
 */
package com.example.data.repository

import com.example.data.source.local.LocalStorageSource
import com.example.domain.model.DeviceType
import com.example.domain.model.SeriesSnapshot
import com.example.domain.repository.LocalStorageRepository

/**
 * Every call forwards straight to LocalStorageSource, with nothing held here, so a
 * read always returns what the source currently returns.
 */
class LocalStorageRepositoryImpl(
    private val localStorageSource: LocalStorageSource
) : LocalStorageRepository {

    override fun getDeviceType(): DeviceType = localStorageSource.getDeviceType()

    override fun setDeviceType(deviceType: DeviceType) {
        localStorageSource.setDeviceType(deviceType)
    }

    override fun logoutUser() {
        // Logging out only calls deleteLoginData, and no other value handled by this class is
        // touched here.
        localStorageSource.deleteLoginData()
    }

    override fun getGridColumns(): Int = localStorageSource.getGridColumns()

    override fun setGridColumns(columns: Int) {
        localStorageSource.setGridColumns(columns)
    }

    override fun getShowAdsForAdminVip(): Boolean = localStorageSource.getShowAdsForAdminVip()

    override fun setShowAdsForAdminVip(show: Boolean) {
        localStorageSource.setShowAdsForAdminVip(show)
    }

    override fun getCachedUserGroup(): Int = localStorageSource.getCachedUserGroup()

    override fun getCachedUserId(): Long? {
        // The cached user data is checked first, and a non-positive id there counts as missing.
        // For example, a cache userId of 0 with a stored login id of 57 returns 57.
        val userId = localStorageSource.getUserDataCache()?.userId?.takeIf { it > 0 }
        if (userId != null) return userId
        val loginData = localStorageSource.getLoginData()
        // The third element of the login data is the saved id, and it gets the same positivity
        // check. A null or non-positive value yields null.
        val savedId = loginData.third
        return if (savedId != null && savedId > 0) savedId else null
    }

    override fun getCurrentUserName(): String? {
        val loginData = localStorageSource.getLoginData()
        val name = loginData.first
        // The first element of the login data is the name. Null, empty or whitespace-only names
        // such as "  " all become null.
        return if (!name.isNullOrBlank()) name else null
    }

    override fun getLastSeenChangelogVersion(): Int = localStorageSource.getLastSeenChangelogVersion()

    override fun setLastSeenChangelogVersion(versionCode: Int) {
        localStorageSource.setLastSeenChangelogVersion(versionCode)
    }

    override fun getDismissedAiIds(): Set<Long> = localStorageSource.getDismissedAiIds()

    /**
     * The setter takes a whole set rather than one id, so adding a dismissal means reading the
     * set, adding to it and writing it back.
     */
    override fun setDismissedAiIds(ids: Set<Long>) {
        localStorageSource.setDismissedAiIds(ids)
    }

    /**
     * Snapshots are keyed by token, and null means nothing is stored for that token.
     */
    override fun getSeriesSnapshot(token: String): SeriesSnapshot? =
        localStorageSource.getSeriesSnapshot(token)

    override fun setSeriesSnapshot(token: String, snapshot: SeriesSnapshot) =
        localStorageSource.setSeriesSnapshot(token, snapshot)

    override fun getSearchHistory(): List<String> = localStorageSource.getSearchHistory()

    override fun addToSearchHistory(query: String) = localStorageSource.addToSearchHistory(query)

    override fun clearSearchHistory() = localStorageSource.clearSearchHistory()
}
