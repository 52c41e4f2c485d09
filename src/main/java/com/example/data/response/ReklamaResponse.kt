/*
 * Converts decoded ad, campaign and statistics responses into domain models by passing each
 * response property, under the same name, to the matching domain constructor. The three extension
 * functions share no state and need no call order. Each maps one item, so a list of responses has
 * to be mapped element by element.
 */
package com.example.data.response

import com.example.domain.model.ReklamaAd
import com.example.domain.model.ReklamaCampaign
import com.example.domain.model.ReklamaCampaignStats

/**
 * Names map one-to-one, and types and nullability must agree with ReklamaAd for this to compile. A
 * field added to the response only reaches the domain model once it is added here too.
 */
fun ReklamaAdResponse.toReklamaAd(): ReklamaAd {
    return ReklamaAd(
        id = id,
        type = type,
        videoUrl = videoUrl,
        isVastAdTag = isVastAdTag,
        bannerUrl = bannerUrl,
        bannerUrlPortrait = bannerUrlPortrait,
        bannerUrlLandscape = bannerUrlLandscape,
        skipAfterSec = skipAfterSec,
        impressionUrls = impressionUrls,
        clickUrl = clickUrl
    )
}

/**
 * Both the path and URL variants of each media field, plus externalVideoUrl, are carried across
 * side by side. None of them is chosen or resolved here.
 */
fun ReklamaCampaignItemResponse.toReklamaCampaign(): ReklamaCampaign {
    return ReklamaCampaign(
        id = id,
        name = name,
        slug = slug,
        type = type,
        videoPath = videoPath,
        bannerPath = bannerPath,
        bannerPortraitPath = bannerPortraitPath,
        bannerLandscapePath = bannerLandscapePath,
        videoUrl = videoUrl,
        bannerUrl = bannerUrl,
        bannerUrlPortrait = bannerUrlPortrait,
        bannerUrlLandscape = bannerUrlLandscape,
        externalVideoUrl = externalVideoUrl,
        skipAfterSec = skipAfterSec,
        weight = weight,
        targetType = targetType,
        active = active,
        archived = archived,
        startDate = startDate,
        endDate = endDate,
        createdAt = createdAt
    )
}

/**
 * Derived figures such as ctr, completionRate, skipRate and avgWatchSec are copied as received.
 * They are not recomputed from views, clicks, completed or skipped, so they always equal the
 * response's values.
 */
fun ReklamaStatsItemResponse.toReklamaCampaignStats(): ReklamaCampaignStats {
    return ReklamaCampaignStats(
        campaignId = campaignId,
        name = name,
        views = views,
        clicks = clicks,
        ctr = ctr,
        totalWatchedSec = totalWatchedSec,
        avgWatchSec = avgWatchSec,
        completed = completed,
        completionRate = completionRate,
        skipped = skipped,
        skipRate = skipRate,
        uniqueUsers = uniqueUsers,
        frequency = frequency,
        viewsPhone = viewsPhone,
        viewsTv = viewsTv,
        avgSkippedSec = avgSkippedSec
    )
}
