package com.example.hdspintv

/**
 * Process-wide; everything here resets when the process dies.
 */
object AppLaunchSessionStore {
    /**
     * Written from IO coroutines and read in main-thread lifecycle callbacks.
     */
    @Volatile
    var sessionId: String? = null

    @Volatile
    var startTimeMs: Long = 0L

    /** Флаг: первый запуск уже состоялся. true → при следующем onStart считаем возвратом из фона. */
    @Volatile
    var hasHadFirstLaunch: Boolean = false

    /** ID постов, открытых во время текущей сессии (для отправки в session-end). */
    val viewedPostIds = mutableSetOf<Int>()
}
