/*
 * Holds app configuration decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to that default instead of failing.
 */
@Serializable
data class AppConfigResponse(
    @SerialName("min_version")
    val minVersion: String = "0.0.1",
    @SerialName("latest_version")
    val latestVersion: String = "0.0.1",
    @SerialName("force_update")
    val forceUpdate: Boolean = false,
    @SerialName("update_url")
    val updateUrl: String = "",
    @SerialName("changelog")
    val changelog: String = ""
)
