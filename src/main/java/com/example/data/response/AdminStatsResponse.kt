/*
 * Decodes admin usage counters from JSON, with each event split into registered and guest counts,
 * plus a total of registrations.
 */
package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to 0, so a key missing from the payload decodes as zero.
 */
@Serializable
data class AdminStatsResponse(
    @SerialName("app_opens_registered") val appOpensRegistered: Long = 0,
    @SerialName("app_opens_guest") val appOpensGuest: Long = 0,
    @SerialName("card_views_registered") val cardViewsRegistered: Long = 0,
    @SerialName("card_views_guest") val cardViewsGuest: Long = 0,
    @SerialName("player_starts_registered") val playerStartsRegistered: Long = 0,
    @SerialName("player_starts_guest") val playerStartsGuest: Long = 0,
    val registrations: Long = 0
)
