/*
 * Serializable response that may carry movie data, an error, or neither.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class AllohaApiResponse(
    val data: AllohaMovieData? = null,
    val error: AllohaApiError? = null,
)
