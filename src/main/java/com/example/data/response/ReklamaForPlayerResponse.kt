/*
 * Decoded player payload: an optional single ad plus an ad list, defaulting to null and empty.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ReklamaForPlayerResponse(
    val ad: ReklamaAdResponse? = null,
    val ads: List<ReklamaAdResponse> = emptyList()
)
