package com.example.data

/**
 * The app's own backend. Its address is a setting: the Java system property `hdspintv.backend.url`
 * (full base URL with scheme, no trailing slash), else [DEFAULT_BASE_URL]. Read on every use, so a
 * change of the setting reaches the next request.
 */
object ApiRoutes {
    const val BASE_URL_PROPERTY = "hdspintv.backend.url"
    const val DEFAULT_BASE_URL = "http://localhost:8080"

    val BASE_URL: String
        get() = (System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL)
            .trimEnd('/')

    /** The third-party player-metadata API (the `Alloha*` responses), a setting of its own. */
    const val ALLOHA_URL_PROPERTY = "hdspintv.alloha.url"

    val ALLOHA_URL: String
        get() = (System.getProperty(ALLOHA_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: "$BASE_URL/alloha")
            .trimEnd('/')
}
