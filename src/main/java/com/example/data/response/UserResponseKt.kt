/*
 * Converts a backend user into the domain user model, leaving out the group and both id lists.
 */
@file:JvmName("UserResponseKt")

package com.example.data.response

import com.example.domain.model.UserModel

fun UserResponse.toUserModel(): UserModel = UserModel(
    userId = userId,
    name = name,
    email = email,
    foto = foto,
    fullName = fullName,
    info = info,
    regDate = regDate,
)
