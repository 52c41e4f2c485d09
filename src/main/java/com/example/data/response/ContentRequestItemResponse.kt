/*
 * Holds one content request decoded from JSON, mapping snake_case keys to camelCase properties.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to it, such as status
 * "new".
 */
@Serializable
data class ContentRequestItemResponse(
    val id: Int = 0,
    @SerialName("user_id") val userId: Int = 0,
    @SerialName("content_type") val contentType: String = "",
    val title: String = "",
    val year: String? = null,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val status: String = "new",
    @SerialName("request_count") val requestCount: Int = 1
)
