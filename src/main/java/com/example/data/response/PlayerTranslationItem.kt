/*
 * Serializable translation entry with a numeric id and label; uhd is false when absent from
 * decoded input.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class PlayerTranslationItem(
    val id: Int,
    val label: String,
    val uhd: Boolean = false,
)
