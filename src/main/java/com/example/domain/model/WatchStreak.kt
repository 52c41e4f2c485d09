/*
 * Holds current and longest streak day counts and a nullable last-active date string.
 */
package com.example.domain.model

data class WatchStreak(
    val currentDays: Int,
    val longestDays: Int,
    val lastActiveDateStr: String?,
)
