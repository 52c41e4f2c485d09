package com.example.data.util

/**
 * Витягує `token_movie` з повного `iframe_url` або повертає вже короткий токен.
 */
fun extractPlayerTokenFromIframeUrl(iframeUrl: String?): String? {
    val raw = iframeUrl?.trim().orEmpty()
    // Example: "...token_movie=abc&amp;token=1" yields "abc".
    if (raw.contains("token_movie=")) {
        return raw
            .replace("&amp;", "&")
            .substringAfter("token_movie=")
            .substringBefore("&token")
            .trim()
            .ifEmpty { null }
    }
    // A short non-URL value is taken as an already bare token.
    if (raw.isNotBlank() && !raw.startsWith("http") && raw.length < 500) {
        return raw
    }
    return null
}
