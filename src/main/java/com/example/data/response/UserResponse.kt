package com.example.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user as the backend gives it at login, registration and `GET users/{id}`: the profile, the
 * group (1 admin, 6 VIP, 4 a plain user) and the ids of its favourites and "you watch" lists.
 */
@Serializable
data class UserResponse(
    @SerialName("user_id") val userId: Long,
    val name: String = "",
    val email: String? = null,
    val foto: String? = null,
    @SerialName("fullname") val fullName: String? = null,
    val info: String? = null,
    @SerialName("reg_date") val regDate: String? = null,
    @SerialName("user_group") val userGroup: Int = 4,
    val favorites: List<String> = emptyList(),
    @SerialName("you_watch") val youWatch: List<String> = emptyList(),
)
