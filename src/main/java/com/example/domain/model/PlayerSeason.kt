/*
 * Lists the episode numbers that belong to one season number.
 */
package com.example.domain.model

data class PlayerSeason(
    val season: Int,
    val episodes: List<Int>
)
