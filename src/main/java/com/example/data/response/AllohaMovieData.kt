/*
 * Serializable movie payload whose fields all default to null, so input missing any key still
 * decodes, and flags nests the boolean set.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class AllohaMovieData(
    val name: String? = null,
    val token: String? = null,
    val flags: AllohaFlags? = null,
    val translations: List<AllohaTranslation>? = null,
    val seasons: List<AllohaSeason>? = null,
    val iframe: String? = null
)
