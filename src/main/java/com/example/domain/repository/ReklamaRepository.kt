/*
 * Declares the contract for Reklama features: loading items for the player, campaign
 * administration, event and launch reporting, statistics, previews and file uploads. Most calls
 * are suspend functions that return ResultModel. The reporting calls return Unit, except
 * sendAppLaunch, which returns a String. getStatsExportUrl is a plain function that returns a
 * String.
 */
package com.example.domain.repository

import com.example.domain.model.ReklamaAd
import com.example.domain.model.ReklamaCampaign
import com.example.domain.model.ReklamaCampaignStats
import com.example.domain.model.ReklamaStatsSummary
import com.example.domain.model.ReklamaTimeSeriesPoint
import com.example.domain.model.ResultModel

interface ReklamaRepository {
    /**
     * Both parameters have defaults, "phone" and 0L, so the call can be made with no arguments.
     */
    suspend fun getReklamaForPlayer(deviceType: String = "phone", userId: Long = 0L): ResultModel<List<ReklamaAd>>
    suspend fun getReklamaCampaigns(archived: Boolean = false): ResultModel<List<ReklamaCampaign>>
    /**
     * Only name is required; the other fields have defaults, and a success carries an Int paired
     * with a String.
     */
    suspend fun createReklamaCampaign(name: String, type: String = "video", skipAfterSec: Int = 15, videoUrl: String? = null, weight: Int = 1, targetType: String = "all", startDate: String? = null, endDate: String? = null): ResultModel<Pair<Int, String>>
    /**
     * Every field besides id is nullable and defaults to null, so callers can pass any subset;
     * active and archived are Ints, not Booleans.
     */
    suspend fun updateReklamaCampaign(id: Int, name: String? = null, type: String? = null, skipAfterSec: Int? = null, active: Int? = null, archived: Int? = null, videoUrl: String? = null, weight: Int? = null, targetType: String? = null, startDate: String? = null, endDate: String? = null): ResultModel<Boolean>
    suspend fun deleteReklamaCampaign(id: Int): ResultModel<Boolean>
    suspend fun sendReklamaStats(campaignId: Int, event: String = "view", watchedSec: Int? = null, skippedSec: Int? = null, completed: Int = 0, userId: Long? = null, deviceType: String = "phone")
    /**
     * All parameters are optional and the call returns a String; sendAppLaunchSessionEnd below
     * takes a sessionId String and a duration in seconds.
     */
    suspend fun sendAppLaunch(userId: Long? = null, deviceType: String = "phone", sessionId: String? = null, appVersion: String? = null, country: String? = null, osVersion: String? = null): String
    suspend fun sendAppLaunchSessionEnd(sessionId: String, sessionDurationSec: Int, postIds: List<Int>? = null)
    /**
     * A success pairs the per-campaign list with a nullable summary.
     */
    suspend fun getReklamaStats(campaignId: Int? = null, period: String? = null): ResultModel<Pair<List<ReklamaCampaignStats>, ReklamaStatsSummary?>>
    suspend fun getReklamaTimeSeries(campaignId: Int? = null, period: String = "week", granularity: String = "day"): ResultModel<List<ReklamaTimeSeriesPoint>>
    fun getStatsExportUrl(period: String? = null): String
    suspend fun getReklamaPreview(campaignId: Int): ResultModel<ReklamaAd>
    suspend fun uploadReklamaFile(campaignId: Int, fileType: String, fileBytes: ByteArray, fileName: String): ResultModel<Boolean>
    suspend fun fireTrackingUrls(urls: List<String>)
}
