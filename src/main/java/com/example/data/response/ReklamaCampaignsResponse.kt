/*
 * Wraps decoded campaign items; a missing campaigns field yields an empty list.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ReklamaCampaignsResponse(
    val campaigns: List<ReklamaCampaignItemResponse> = emptyList()
)
