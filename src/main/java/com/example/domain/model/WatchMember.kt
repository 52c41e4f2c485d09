/*
 * Immutable record of one room member: user id, display name and last-seen text.
 */
package com.example.domain.model

data class WatchMember(
    val userId: Long,
    val displayName: String,
    val lastSeen: String,
)
