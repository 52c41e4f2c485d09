/*
 * Carries version bounds, a force-update flag, an update link and changelog text that defaults to
 * empty.
 */
package com.example.domain.model

data class AppConfig(
    val minVersion: String,
    val latestVersion: String,
    val forceUpdate: Boolean,
    val updateUrl: String,
    val changelog: String = "",
)
