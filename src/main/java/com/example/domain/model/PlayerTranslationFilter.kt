package com.example.domain.model

/**
 * Films always share the key "film", so season and episode are ignored.
 */
fun episodeTranslationKey(isSerial: Boolean, season: Int, episode: Int): String =
    if (isSerial) "${season}_$episode" else "film"

/**
 * Какие переводы показывать для текущей серии/фильма.
 * Если для ключа заданы разрешённые переводы — возвращаются только они.
 * Иначе исключаются [failedTranslationIdsByEpisodeKey] — безуспешные попытки воспроизведения.
 * Если после фильтрации ничего не осталось — возвращаются все переводы.
 */
fun visibleTranslationsForEpisode(
    meta: PlayerMetaModel,
    season: Int,
    episode: Int,
    failedTranslationIdsByEpisodeKey: Map<String, Set<Int>>,
    allowedTranslationIdsByEpisodeKey: Map<String, Set<Int>>
): List<PlayerTranslation> {
    if (meta.translations.isEmpty()) return emptyList()
    val key = episodeTranslationKey(meta.isSerial, season, episode)
    val allowed = allowedTranslationIdsByEpisodeKey[key]
    val failed = failedTranslationIdsByEpisodeKey[key].orEmpty()
    // A non-empty allowed set overrides the failed set; an empty one counts as absent.
    val list = if (!allowed.isNullOrEmpty()) {
        meta.translations.filter { it.id in allowed }
    } else {
        meta.translations.filter { it.id !in failed }
    }
    // A non-empty translation list never yields an empty result, even when every entry failed.
    return list.ifEmpty { meta.translations }
}
