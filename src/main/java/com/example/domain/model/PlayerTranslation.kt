/*
 * Describes one translation by id and label, with a UHD flag; quality defaults to null and
 * resolutions to empty.
 */
package com.example.domain.model

data class PlayerTranslation(
    val id: Int,
    val label: String,
    val uhd: Boolean,
    /** Качество (например 4K). */
    val quality: String? = null,
    /** Список разрешений: [360, 480, 720, ...]. */
    val resolutions: List<Int> = emptyList()
)
