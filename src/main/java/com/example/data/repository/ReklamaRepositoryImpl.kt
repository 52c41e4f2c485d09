/*
 * Implements ReklamaRepository mostly as a pass-through to ApiRemoteSource. It covers tracking
 * URLs, app launch and session-end reports, ads for the player, statistics, and campaign create,
 * update, delete, upload and preview. Every method returns whatever the remote source returns.
 * sendReklamaStats is the only method that also reads LocalStorageSource, and it uses it to supply
 * a user id when the caller gives no usable one.
 */
package com.example.data.repository

import com.example.data.source.local.LocalStorageSource
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.ReklamaAd
import com.example.domain.model.ReklamaCampaign
import com.example.domain.model.ReklamaCampaignStats
import com.example.domain.model.ReklamaStatsSummary
import com.example.domain.model.ReklamaTimeSeriesPoint
import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository

class ReklamaRepositoryImpl(
    private val apiRemoteSource: ApiRemoteSource,
    private val localStorageSource: LocalStorageSource
) : ReklamaRepository {
    /**
     * This returns nothing, so any outcome of firing the URLs stays inside the remote source.
     */
    override suspend fun fireTrackingUrls(urls: List<String>) {
        apiRemoteSource.fireTrackingUrls(urls)
    }

    /**
     * All fields are forwarded as given. The returned string is whatever the remote source returns.
     */
    override suspend fun sendAppLaunch(
        userId: Long?,
        deviceType: String,
        sessionId: String?,
        appVersion: String?,
        country: String?,
        osVersion: String?,
    ): String {
        return apiRemoteSource.sendAppLaunch(
            userId = userId,
            deviceType = deviceType,
            sessionId = sessionId,
            appVersion = appVersion,
            country = country,
            osVersion = osVersion,
        )
    }

    /**
     * sessionId, duration and the optional postIds list are forwarded by name without checks.
     */
    override suspend fun sendAppLaunchSessionEnd(sessionId: String, sessionDurationSec: Int, postIds: List<Int>?) {
        apiRemoteSource.sendAppLaunchSessionEnd(
            sessionId = sessionId,
            sessionDurationSec = sessionDurationSec,
            postIds = postIds,
        )
    }

    /**
     * Unlike sendReklamaStats, this requires a non-null userId and applies no cache fallback.
     */
    override suspend fun getReklamaForPlayer(
        deviceType: String,
        userId: Long
    ): ResultModel<List<ReklamaAd>> {
        return apiRemoteSource.getReklamaForPlayer(deviceType, userId)
    }

    override suspend fun sendReklamaStats(
        campaignId: Int,
        event: String,
        watchedSec: Int?,
        skippedSec: Int?,
        completed: Int,
        userId: Long?,
        deviceType: String
    ) {
        // The cache is read on every call, even when the caller's id will win. A caller id is used
        // only if it is above zero, otherwise the positive cached id, otherwise null. For example,
        // userId 0 with a cached 42 sends 42, while a null userId with no cache sends null.
        val cachedUserId = localStorageSource.getUserDataCache()?.userId?.takeIf { it > 0 }
        apiRemoteSource.sendReklamaStats(
            campaignId = campaignId,
            event = event,
            watchedSec = watchedSec,
            skippedSec = skippedSec,
            completed = completed,
            userId = userId?.takeIf { it > 0 } ?: cachedUserId,
            deviceType = deviceType
        )
    }

    override suspend fun getReklamaCampaigns(archived: Boolean): ResultModel<List<ReklamaCampaign>> {
        return apiRemoteSource.getReklamaCampaigns(archived)
    }

    override suspend fun createReklamaCampaign(
        name: String,
        type: String,
        skipAfterSec: Int,
        videoUrl: String?,
        weight: Int,
        targetType: String,
        startDate: String?,
        endDate: String?
    ): ResultModel<Pair<Int, String>> {
        // The arguments are positional, so their order must match the source's parameters.
        // Swapping same-typed ones such as startDate and endDate would still compile.
        return apiRemoteSource.createReklamaCampaign(
            name, type, skipAfterSec, videoUrl, weight, targetType, startDate, endDate
        )
    }

    override suspend fun updateReklamaCampaign(
        id: Int,
        name: String?,
        type: String?,
        skipAfterSec: Int?,
        active: Int?,
        archived: Int?,
        videoUrl: String?,
        weight: Int?,
        targetType: String?,
        startDate: String?,
        endDate: String?
    ): ResultModel<Boolean> {
        // Here too the order is positional. Many neighbours share a type, like active and archived
        // as Int, or the several String? fields, so a misordering would not be caught by the
        // compiler.
        return apiRemoteSource.updateReklamaCampaign(
            id, name, type, skipAfterSec, active, archived, videoUrl, weight, targetType, startDate, endDate
        )
    }

    override suspend fun deleteReklamaCampaign(id: Int): ResultModel<Boolean> {
        return apiRemoteSource.deleteReklamaCampaign(id)
    }

    override suspend fun uploadReklamaFile(
        campaignId: Int,
        fileType: String,
        fileBytes: ByteArray,
        fileName: String
    ): ResultModel<Boolean> {
        // The whole file is passed as an in-memory ByteArray, along with its name and type.
        return apiRemoteSource.uploadReklamaFile(campaignId, fileType, fileBytes, fileName)
    }

    override suspend fun getReklamaStats(
        campaignId: Int?,
        period: String?
    ): ResultModel<Pair<List<ReklamaCampaignStats>, ReklamaStatsSummary?>> {
        // A null campaignId or period is forwarded as is. The summary in the result pair may
        // itself be null.
        return apiRemoteSource.getReklamaStats(campaignId, period)
    }

    override suspend fun getReklamaTimeSeries(
        campaignId: Int?,
        period: String,
        granularity: String
    ): ResultModel<List<ReklamaTimeSeriesPoint>> {
        return apiRemoteSource.getReklamaTimeSeries(campaignId, period, granularity)
    }

    /**
     * This is not a suspend function, so it can be called outside a coroutine.
     */
    override fun getStatsExportUrl(period: String?): String {
        return apiRemoteSource.getStatsExportUrl(period)
    }

    override suspend fun getReklamaPreview(campaignId: Int): ResultModel<ReklamaAd> {
        return apiRemoteSource.getReklamaPreview(campaignId)
    }
}
