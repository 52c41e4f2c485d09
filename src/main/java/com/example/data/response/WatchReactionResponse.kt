/*
 * Decodes an emoji reaction from JSON and copies it into the domain WatchReaction.
 */
package com.example.data.response

import com.example.domain.model.WatchReaction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an absent key decodes as 0 or empty instead of raising an error.
 */
@Serializable
data class WatchReactionResponse(
    val id: Int = 0,
    @SerialName("user_id")    val userId: Long = 0,
    val emoji: String = "",
    @SerialName("created_at") val createdAt: String = "",
) {
    fun toDomain() = WatchReaction(id, userId, emoji, createdAt)
}
