/*
 * Maps raw player error text to Russian user-facing messages by case-insensitive substring match.
 * Null or blank input yields the fallback, and unmatched text is returned unchanged.
 */
package com.example.tvpresentation.screen.player

internal fun toFriendlyPlayerError(raw: String?, fallback: String = "Ошибка воспроизведения"): String {
    if (raw.isNullOrBlank()) return fallback
    val lower = raw.lowercase()
    // Branches are checked in order, so text containing both "file list" and "could not load" gets
    // the playlist message.
    return when {
        "filelist" in lower || "file list" in lower ->
            "Не удалось загрузить список воспроизведения. Попробуйте другую озвучку или качество."
        "could not load" in lower ->
            "Не удалось загрузить видео. Попробуйте другую озвучку или качество."
        "could not resolve translation" in lower ->
            "Не удалось загрузить видео. Нажмите «Повторить» для попытки с другой озвучкой или качеством."
        "direct api" in lower ->
            "Не удалось открыть эту озвучку для выбранной серии. Выберите другую озвучку или нажмите «Повторить»."
        else -> raw
    }
}
