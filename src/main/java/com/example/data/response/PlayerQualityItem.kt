/*
 * Serializable pairing of a name with a URL string, both required when decoding.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class PlayerQualityItem(
    val name: String,
    val url: String
)
