/*
 * Serializable set of boolean flags, each defaulting to false when its key is absent.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class AllohaFlags(
    val serial: Boolean = false,
    val camrip: Boolean = false,
    val blocked: Boolean = false
)
