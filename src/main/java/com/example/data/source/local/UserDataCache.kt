package com.example.data.source.local

import com.example.domain.model.WatchProgress

/**
 * Локальный кеш состояния пользователя.
 */
data class UserDataCache(
    val userId: Long,
    val userGroup: Int,
    val youWatch: List<String>,
    val favorites: List<String>,
    val watchProgress: Map<String, WatchProgress>,
)
