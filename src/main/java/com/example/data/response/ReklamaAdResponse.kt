/*
 * Holds one ad entry decoded from JSON by kotlinx.serialization, with snake_case keys mapped to
 * properties.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; missing keys fall back to type "video", a 15-second skip delay, no
 * impression URLs, and null media or click URLs.
 */
@Serializable
data class ReklamaAdResponse(
    val id: Int,
    val type: String = "video",
    @SerialName("video_url") val videoUrl: String? = null,
    @SerialName("is_vast_ad_tag") val isVastAdTag: Boolean = false,
    @SerialName("banner_url") val bannerUrl: String? = null,
    @SerialName("banner_url_portrait") val bannerUrlPortrait: String? = null,
    @SerialName("banner_url_landscape") val bannerUrlLandscape: String? = null,
    @SerialName("skip_after_sec") val skipAfterSec: Int = 15,
    @SerialName("impression_urls") val impressionUrls: List<String> = emptyList(),
    @SerialName("click_url") val clickUrl: String? = null
)
