package com.example.phonepresentation.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.data.BaseUrlResolver

/** Валидация: отклоняет пустые значения и placeholder-ы которые говорят «картинки нет». */
private val EMPTY_POSTER_PLACEHOLDERS = setOf("0", "null", "false", "none", "undefined", "n/a", "-")

/**
 * Comparison is case-insensitive, so "NULL" and "N/A" are rejected too; blank strings never count
 * as a poster.
 */
private fun String.isValidPoster(): Boolean {
    if (isBlank()) return false
    val low = lowercase()
    return low !in EMPTY_POSTER_PLACEHOLDERS
}

/** Keep only the part before the first pipe (plain or HTML-encoded as "&#124;"). */
private fun String.extractImagePath(): String =
    substringBefore("&#124;").substringBefore("|").trim()

/**
 * Build full poster image URL from news XFields.
 * Tries "poster" field first, falls back to "poster_img".
 *
 * Values may be pipe-separated ("url1|url2"); only the first part is used.
 * Known site hosts are rewritten to the current [host], relative paths are made absolute.
 */
fun buildPosterUrl(xFields: Map<String, String?>, host: String = BaseUrlResolver.host): String? {
    val base = "https://$host"

    // Both the http and https aliases become the https base; other absolute URLs pass through
    // unchanged.
    fun buildUrl(path: String, isPosterImg: Boolean = false): String {
        // Host alias replacement
        var result = path
            .replaceFirst("https://cdn.mirror-one.example", base)
            .replaceFirst("http://cdn.mirror-one.example", base)
            .replaceFirst("https://mirror-two.example", base)
            .replaceFirst("http://mirror-two.example", base)
        // Build absolute URL from relative
        if (!result.startsWith("http://") && !result.startsWith("https://")) {
            result = when {
                result.startsWith("/") -> "$base$result"
                result.startsWith("uploads/") -> "$base/$result"  // NOT starting with /
                // poster_img values and "YYYY-MM/..." paths are relative to base/uploads/posts/
                isPosterImg -> "$base/uploads/posts/$result"
                result.matches(Regex("""\d{4}-\d{2}/.+""")) -> "$base/uploads/posts/$result"
                else -> "$base/$result"
            }
        }
        return result
    }

    // 1. Try poster
    xFields["poster"]?.trim()?.let { poster ->
        val cleaned = poster.extractImagePath()
        // A placeholder here does not end the search; poster_img is still tried.
        if (cleaned.isValidPoster()) {
            return buildUrl(cleaned)
        }
    }

    // 2. Fallback to poster_img
    xFields["poster_img"]?.trim()?.let { img ->
        val cleaned = img.extractImagePath()
        if (cleaned.isValidPoster()) {
            return buildUrl(cleaned, isPosterImg = true)
        }
    }

    return null
}

@Composable
fun posterUrl(xFields: Map<String, String?>): String? {
    // Collecting the flow recomposes callers when the host changes, so the URL follows the current
    // host.
    val host by BaseUrlResolver.hostFlow.collectAsState()
    return buildPosterUrl(xFields, host)
}
