/*
 * Decodes a watch member from snake_case JSON and maps it, field for field, onto the domain
 * WatchMember.
 */
package com.example.data.response

import com.example.domain.model.WatchMember
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchMemberResponse(
    @SerialName("user_id")      val userId: Long = 0,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("last_seen")    val lastSeen: String = "",
) {
    /**
     * lastSeen is handed over as the raw string.
     */
    fun toDomain() = WatchMember(userId, displayName, lastSeen)
}
