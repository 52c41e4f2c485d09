/*
 * Groups event counters, most split between registered and guest users, plus a registrations
 * total.
 */
package com.example.domain.model

data class AdminStats(
    val appOpensRegistered: Long,
    val appOpensGuest: Long,
    val cardViewsRegistered: Long,
    val cardViewsGuest: Long,
    val playerStartsRegistered: Long,
    val playerStartsGuest: Long,
    val registrations: Long,
)
