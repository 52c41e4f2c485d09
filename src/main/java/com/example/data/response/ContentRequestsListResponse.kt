/*
 * Wraps content requests under a "requests" key, decoding to an empty list when absent.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ContentRequestsListResponse(
    val requests: List<ContentRequestItemResponse> = emptyList()
)
