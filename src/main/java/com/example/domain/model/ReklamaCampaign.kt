/*
 * Immutable record for one ad campaign: its video and banner media as paths and URLs, skip delay,
 * weight, targeting, activity flags and schedule dates.
 */
package com.example.domain.model

/**
 * As a data class it has value equality and copy(); omitted optional fields default to null banner
 * variants, weight 1, target type "all" and archived 0.
 */
data class ReklamaCampaign(
    val id: Int,
    val name: String,
    val slug: String,
    val type: String,
    val videoPath: String?,
    val bannerPath: String?,
    val bannerPortraitPath: String? = null,
    val bannerLandscapePath: String? = null,
    val videoUrl: String?,
    val bannerUrl: String?,
    val bannerUrlPortrait: String? = null,
    val bannerUrlLandscape: String? = null,
    val externalVideoUrl: String? = null,
    val skipAfterSec: Int,
    val weight: Int = 1,
    val targetType: String = "all",
    val active: Int,
    val archived: Int = 0,
    val startDate: String?,
    val endDate: String?,
    val createdAt: String?
)
