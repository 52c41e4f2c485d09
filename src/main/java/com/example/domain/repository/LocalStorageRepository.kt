/*
 * Declares the on-device storage contract for the cached user group and id, search history, grid
 * columns, device type, the admin and VIP ads flag, the last seen changelog version, per-token
 * series snapshots and locally dismissed AI recommendation ids. Every method is a plain
 * synchronous call, with no suspend or Flow.
 */
package com.example.domain.repository

import com.example.domain.model.DeviceType
import com.example.domain.model.SeriesSnapshot

interface LocalStorageRepository {
    fun getCachedUserGroup(): Int
    /**
     * Returns a nullable Long, while the group getter above returns a plain Int.
     */
    fun getCachedUserId(): Long?
    fun getSearchHistory(): List<String>
    fun addToSearchHistory(query: String)
    fun clearSearchHistory()
    fun getGridColumns(): Int
    fun setGridColumns(columns: Int)
    fun logoutUser()
    fun getCurrentUserName(): String?
    fun setDeviceType(deviceType: DeviceType)
    fun getDeviceType(): DeviceType
    fun getShowAdsForAdminVip(): Boolean
    fun setShowAdsForAdminVip(show: Boolean)
    fun getLastSeenChangelogVersion(): Int
    fun setLastSeenChangelogVersion(versionCode: Int)

    /** Снимок сериала, сохранённый по token. */
    fun getSeriesSnapshot(token: String): SeriesSnapshot?
    fun setSeriesSnapshot(token: String, snapshot: SeriesSnapshot)

    // ── AI рекомендации: id, скрытые локально («больше не показывать») ──
    fun getDismissedAiIds(): Set<Long>
    fun setDismissedAiIds(ids: Set<Long>)

}
