/*
 * Decides whether a movie may be shown. approve must equal 1, and xFields must hold a usable
 * poster and at least one player source: an iframe token, a positive kinopoisk_id or a non-blank
 * imdb_id.
 */
package com.example.data.util

import com.example.domain.model.MovieModel

private val emptyPosterPlaceholders = setOf(
    "", "0", "null", "false", "none", "undefined", "n/a", "-"
)

private fun isValidPosterField(field: String?): Boolean {
    // Only the text before a plain or HTML-encoded pipe counts, so " N/A|x " becomes "N/A", which
    // lowercases to a placeholder and fails.
    val cleaned = field?.trim().orEmpty()
        .substringBefore("&#124;")
        .substringBefore("|")
        .trim()
    if (cleaned.isBlank()) return false
    return cleaned.lowercase() !in emptyPosterPlaceholders
}

private fun hasPoster(xFields: Map<String, String>): Boolean =
    isValidPosterField(xFields["poster"]) || isValidPosterField(xFields["poster_img"])

private fun hasPlayer(xFields: Map<String, String>): Boolean {
    val iframe = xFields["iframe_url"]
    if (extractPlayerTokenFromIframeUrl(iframe) != null) return true

    val kinopoiskId = xFields["kinopoisk_id"]?.trim()?.toLongOrNull() ?: 0L
    if (kinopoiskId > 0L) return true

    val imdb = xFields["imdb_id"]?.trim()
    return !imdb.isNullOrBlank()
}

/** Фільм показуємо лише схваленим, з постером та робочим плеєром. */
fun MovieModel.isDisplayable(): Boolean =
    approve == 1 && hasPoster(xFields) && hasPlayer(xFields)
