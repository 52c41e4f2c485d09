/*
 * Serializable reply to campaign creation; only id is required, slug and folder default when
 * absent.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class CreateCampaignResponse(
    val id: Int,
    val slug: String = "",
    val folder: String? = null,
)
