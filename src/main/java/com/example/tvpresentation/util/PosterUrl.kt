/*
 * Builds an absolute poster URL from a map of extra fields, using the currently resolved host.
 * posterUrl observes BaseUrlResolver.hostFlow as Compose state, so a host change recomposes
 * callers with a new URL. It tries "poster" and then "poster_img", cutting each value at a pipe,
 * trimming it and rejecting blanks or placeholders. The first value left goes to buildUrl, which
 * rewrites four fixed absolute hosts and prefixes relative paths.
 */
package com.example.tvpresentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.data.BaseUrlResolver

private val EMPTY_POSTER_PLACEHOLDERS = setOf("0", "null", "false", "none", "undefined", "n/a", "-")

/**
 * Собирает полный URL постера из x_fields.
 *
 * Приоритет:
 * 1. x_fields["poster"]
 * 2. x_fields["poster_img"]
 * null — если оба поля пустые / недоступны.
 */
@Composable
fun posterUrl(xFields: Map<String, String>): String? {
    val host by BaseUrlResolver.hostFlow.collectAsState()
    val baseUrl = "https://$host"

    val caps = xFields["poster"]?.trim()
        ?.let { extractImagePath(it) }
        ?.takeIf { it.isValidPoster() }
    if (caps != null) return buildUrl(baseUrl, caps)

    val img = xFields["poster_img"]?.trim()
        ?.let { extractImagePath(it) }
        ?.takeIf { it.isValidPoster() }
    if (img != null) return buildUrl(baseUrl, img, isPosterImg = true)

    return null
}

/**
 * The lowercase comparison means "NULL" or "N/A" also count as empty.
 */
private fun String.isValidPoster() =
    isNotBlank() && lowercase() !in EMPTY_POSTER_PLACEHOLDERS

/** Обрезаем суффикс после `|`. */
private fun extractImagePath(raw: String): String =
    raw.substringBefore("&#124;").substringBefore("|").trim()

private fun buildUrl(baseUrl: String, path: String, isPosterImg: Boolean = false): String {
    val result = path
        .replaceFirst("https://hd.media-host.example", baseUrl)
        .replaceFirst("http://hd.media-host.example", baseUrl)
        .replaceFirst("https://media-mirror.example", baseUrl)
        .replaceFirst("http://media-mirror.example",  baseUrl)
    // Examples: "/a.jpg" becomes baseUrl + "/a.jpg"; "1234-56/a.jpg" becomes
    // baseUrl/uploads/posts/1234-56/a.jpg; "a.jpg" becomes baseUrl/a.jpg from poster but
    // baseUrl/uploads/posts/a.jpg from poster_img.
    return when {
        result.startsWith("http://") || result.startsWith("https://") -> result
        result.startsWith("/")           -> "$baseUrl$result"
        result.startsWith("uploads/")    -> "$baseUrl/$result"
        isPosterImg                      -> "$baseUrl/uploads/posts/$result"
        result.matches(Regex("\\d{4}-\\d{2}/.+")) -> "$baseUrl/uploads/posts/$result"
        else -> "$baseUrl/$result"
    }
}
