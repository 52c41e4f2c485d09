/*
 * Describes one advertising campaign item as received in a serialized response, holding its media
 * locations, skip timing, weight, targeting, status flags and dates.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is missing from the input, kotlinx.serialization uses the default value shown, so an
 * item needs only id, name and slug. Snake_case keys map to camelCase fields through SerialName,
 * and active and archived are read as integers rather than booleans.
 */
@Serializable
data class ReklamaCampaignItemResponse(
    val id: Int,
    val name: String,
    val slug: String,
    val type: String = "video",
    @SerialName("video_path") val videoPath: String? = null,
    @SerialName("banner_path") val bannerPath: String? = null,
    @SerialName("banner_portrait_path") val bannerPortraitPath: String? = null,
    @SerialName("banner_landscape_path") val bannerLandscapePath: String? = null,
    @SerialName("video_url") val videoUrl: String? = null,
    @SerialName("banner_url") val bannerUrl: String? = null,
    @SerialName("banner_url_portrait") val bannerUrlPortrait: String? = null,
    @SerialName("banner_url_landscape") val bannerUrlLandscape: String? = null,
    @SerialName("external_video_url") val externalVideoUrl: String? = null,
    @SerialName("skip_after_sec") val skipAfterSec: Int = 15,
    val weight: Int = 1,
    @SerialName("target_type") val targetType: String = "all",
    val active: Int = 1,
    val archived: Int = 0,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
