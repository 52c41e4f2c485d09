/*
 * Serializable error body; both fields optional.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String? = null,
    val message: String? = null,
) {
    /**
     * Prefers error, then message, else a fixed fallback text.
     */
    val displayMessage: String
        get() = error ?: message ?: "Неизвестная ошибка"
}
