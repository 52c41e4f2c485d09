/*
 * Decodes an error's code and message; absent keys become empty strings.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class AllohaApiError(
    val code: String = "",
    val message: String = ""
)
