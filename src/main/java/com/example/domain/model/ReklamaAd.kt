package com.example.domain.model

/**
 * Рекламный элемент.
 *
 * [videoUrl] — URL видеофайла или VAST-тэга (зависит от [isVastAdTag]).
 * [isVastAdTag] — true, если [videoUrl] — это VAST-тэг.
 * [bannerUrl] — URL изображения баннера.
 * [bannerUrlPortrait] / [bannerUrlLandscape] — отдельные изображения баннера для портретного/альбомного режима.
 * [skipAfterSec] — секунды до возможности пропуска рекламы.
 * [impressionUrls] — URL, которые нужно вызвать при показе.
 * [clickUrl] — URL перехода при клике по баннеру.
 */
data class ReklamaAd(
    val id: Int,
    val type: String,
    val videoUrl: String?,
    val isVastAdTag: Boolean = false,
    val bannerUrl: String?,
    val bannerUrlPortrait: String? = null,
    val bannerUrlLandscape: String? = null,
    val skipAfterSec: Int,
    val impressionUrls: List<String> = emptyList(),
    val clickUrl: String? = null
)
