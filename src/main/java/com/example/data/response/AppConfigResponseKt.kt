/*
 * Turns the decoded configuration into the domain model, copying each field across unchanged
 * except the update URL.
 */
@file:JvmName("AppConfigResponseKt")

package com.example.data.response

import com.example.domain.model.AppConfig

/**
 * An empty or whitespace-only update URL is replaced by a fixed store link, so the domain model
 * never receives a blank URL.
 */
fun AppConfigResponse.toAppConfig(): AppConfig = AppConfig(
    minVersion = minVersion,
    latestVersion = latestVersion,
    forceUpdate = forceUpdate,
    updateUrl = updateUrl.ifBlank { "https://play.google.com/store/apps/details?id=com.example.hdspintv" },
    changelog = changelog
)
