/*
 * Deserializes a list of strings under items, which is empty when that key is missing.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestResponse(
    val items: List<String> = emptyList()
)
