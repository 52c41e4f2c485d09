package com.example.data.repository

import com.example.data.source.local.LocalStorageSource
import com.example.domain.model.DeviceType
import com.example.domain.model.SeriesSnapshot
import com.example.domain.repository.LocalStorageRepository

/**
 * Every property and call forwards straight to LocalStorageSource, with nothing held here, so a
 * read always returns what the source currently returns.
 */
class LocalStorageRepositoryImpl(
    private val localStorageSource: LocalStorageSource
) : LocalStorageRepository {

    override var deviceType: DeviceType
        get() = localStorageSource.deviceType
        set(value) {
            localStorageSource.deviceType = value
        }

    override fun logoutUser() {
        localStorageSource.deleteLoginData()
    }

    override var gridColumns: Int
        get() = localStorageSource.gridColumns
        set(value) {
            localStorageSource.gridColumns = value
        }

    override var showAdsForAdminVip: Boolean
        get() = localStorageSource.showAdsForAdminVip
        set(value) {
            localStorageSource.showAdsForAdminVip = value
        }

    override fun getCachedUserGroup(): Int = localStorageSource.cachedUserGroup

    override fun getCachedUserId(): Long? {
        // The cached user id wins only when it is positive. Zero or a negative id falls through to
        // the saved login data.
        val userId = localStorageSource.userDataCache?.userId?.takeIf { it > 0 }
        if (userId != null) return userId
        val loginData = localStorageSource.loginData
        val savedId = loginData.third
        // A null or non-positive saved id becomes null, never 0. For example, cache 0 and saved 57
        // gives 57, while cache 0 and saved 0 gives null.
        return if (savedId != null && savedId > 0) savedId else null
    }

    override fun getCurrentUserName(): String? {
        val loginData = localStorageSource.loginData
        val name = loginData.first
        // An empty or blank name counts as no user, so "  " returns null.
        return if (!name.isNullOrBlank()) name else null
    }

    override var lastSeenChangelogVersion: Int
        get() = localStorageSource.lastSeenChangelogVersion
        set(value) {
            localStorageSource.lastSeenChangelogVersion = value
        }

    override var dismissedAiIds: Set<Long>
        get() = localStorageSource.dismissedAiIds
        set(value) {
            localStorageSource.dismissedAiIds = value
        }

    override fun getSeriesSnapshot(token: String): SeriesSnapshot? =
        localStorageSource.getSeriesSnapshot(token)

    override fun setSeriesSnapshot(token: String, snapshot: SeriesSnapshot) =
        localStorageSource.setSeriesSnapshot(token, snapshot)

    override fun getSearchHistory(): List<String> = localStorageSource.searchHistory

    override fun addToSearchHistory(query: String) = localStorageSource.addToSearchHistory(query)

    override fun clearSearchHistory() = localStorageSource.clearSearchHistory()
}
