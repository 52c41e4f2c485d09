package com.example.domain.model

/**
 * The signed-in user as the server describes it; regDate is Unix seconds as text.
 */
data class UserModel(
    val userId: Long,
    val name: String,
    val email: String? = null,
    val foto: String? = null,
    val fullName: String? = null,
    val info: String? = null,
    val regDate: String? = null,
)
