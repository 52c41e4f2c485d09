/*
 * Serializable range of integer start and end values, both required when decoding.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSkipRange(
    val start: Int,
    val end: Int
)
