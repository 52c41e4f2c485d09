/*
 * Maps the serialized admin stats response onto the domain AdminStats model, copying each counter
 * field by name without any conversion.
 */
@file:JvmName("AdminStatsResponseKt")

package com.example.data.response

import com.example.domain.model.AdminStats

fun AdminStatsResponse.toAdminStats() = AdminStats(
    appOpensRegistered = appOpensRegistered,
    appOpensGuest = appOpensGuest,
    cardViewsRegistered = cardViewsRegistered,
    cardViewsGuest = cardViewsGuest,
    playerStartsRegistered = playerStartsRegistered,
    playerStartsGuest = playerStartsGuest,
    registrations = registrations
)
