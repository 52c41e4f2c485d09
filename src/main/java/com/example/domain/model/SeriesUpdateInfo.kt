package com.example.domain.model

/**
 * A watched series with something new since its snapshot was taken. GetSeriesUpdatesUseCase gives
 * the new season, or the new episode with its season, the user's place, the token and the current
 * snapshot (stored once the user has seen the update); the phone's curated picks give only the
 * latest season and episode, with no new ones.
 */
data class SeriesUpdateInfo(
    val movie: MovieModel,
    val newSeason: Int? = null,
    val newEpisode: Int? = null,
    val updatedSeason: Int? = null,
    val userSeason: Int = 0,
    val userEpisode: Int = 0,
    val snapshotToken: String? = null,
    val currentSnapshot: SeriesSnapshot? = null,
    val latestSeason: Int? = newSeason ?: updatedSeason,
    val latestEpisode: Int? = newEpisode,
    /** Seasons out beyond the one the user is in. */
    val newSeasonsCount: Int = if (newSeason != null) newSeason - userSeason else 0,
    /** Episodes of the updated season that the user has not reached. */
    val newEpisodesCount: Int =
        if (newEpisode != null) newEpisode - (if (updatedSeason == userSeason) userEpisode else 0) else 0,
) {
    /** Badge text of the update card: the new season, else the new episode. */
    val label: String
        get() = when {
            newSeason != null -> "Сезон $newSeason"
            newEpisode != null -> "Серия $newEpisode"
            else -> ""
        }
}
