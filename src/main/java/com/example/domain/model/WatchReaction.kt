/*
 * One emoji reaction tied to a user id, with its creation time kept as a string.
 */
package com.example.domain.model

data class WatchReaction(
    val id: Int,
    val userId: Long,
    val emoji: String,
    val createdAt: String,
)
