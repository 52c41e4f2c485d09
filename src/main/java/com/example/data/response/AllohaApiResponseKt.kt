/*
 * Converts Alloha movie data into a PlayerMetaModel: translations for the whole title,
 * translations for each episode, and a sorted list of seasons. Among translations with the same
 * label, only the first is kept. Each source translation is copied field by field through the
 * private helper.
 */
@file:JvmName("AllohaApiResponseKt")

package com.example.data.response

import com.example.domain.model.PlayerMetaModel
import com.example.domain.model.PlayerSeason
import com.example.domain.model.PlayerTranslation

fun AllohaMovieData.toPlayerMetaModel(): PlayerMetaModel {
    val filmTranslations = translations.orEmpty().map { it.toPlayerTranslation() }.distinctBy { it.label }
    val episodeTranslations = mutableMapOf<String, List<PlayerTranslation>>()

    seasons.orEmpty().forEach { season ->
        season.episodes.orEmpty().forEach { episode ->
            val translations = episode.translations.orEmpty()
                .map { it.toPlayerTranslation() }
                .distinctBy { it.label }
            if (translations.isNotEmpty()) {
                // The key joins season and episode with an underscore, so season 2 episode 5 gives
                // "2_5"; episodes with no translations get no entry.
                episodeTranslations["${season.season}_${episode.episode}"] = translations
            }
        }
    }

    val playerSeasons = seasons.orEmpty()
        .sortedBy { it.season }
        .map { season ->
            val episodes = season.episodes
                ?.map { it.episode }
                ?.sorted()
                ?: (1..season.episodesCount).toList()
            PlayerSeason(
                season = season.season,
                episodes = episodes,
            )
        }

    // Any season at all marks the title as a serial; with no translations, the default id is 0.
    return PlayerMetaModel(
        isSerial = playerSeasons.isNotEmpty(),
        translations = filmTranslations,
        seasons = playerSeasons,
        defaultTranslationId = filmTranslations.firstOrNull()?.id ?: 0,
        emptyList(),
        episodeTranslations = episodeTranslations,
    )
}

private fun AllohaTranslation.toPlayerTranslation() = PlayerTranslation(
    id = id,
    label = name,
    uhd = uhd,
    quality = quality,
    resolutions = resolutions,
)
