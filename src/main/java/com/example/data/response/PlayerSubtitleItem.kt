/*
 * Serializable subtitle entry holding a label and URL; the language field may be missing from
 * decoded input.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSubtitleItem(
    val label: String,
    val language: String = "",
    val url: String,
)
