/*
 * Saves playback progress to the API, then, for serials, raises the locally cached series
 * snapshot's per-season episode maximum and season count when the new position goes beyond them.
 */
package com.example.domain.usecase

import com.example.domain.model.SeriesSnapshot
import com.example.domain.repository.ApiRepository
import com.example.domain.repository.LocalStorageRepository
import kotlin.math.max

class SaveWatchProgressUseCase(
    private val apiRepository: ApiRepository,
    private val localStorageRepository: LocalStorageRepository,
) {
    suspend operator fun invoke(
        token: String,
        season: Int,
        episode: Int,
        positionMs: Long,
        isSerial: Boolean,
        translationId: Int = 0,
        totalDurationMs: Long = 0,
    ) {
        apiRepository.saveWatchProgress(token, season, episode, positionMs, isSerial, translationId, totalDurationMs)

        // Runs after the API save. A missing snapshot ends the call here, and an equal or lower
        // episode leaves it untouched; for example, {1:5} with season 2 episode 3 becomes {1:5,
        // 2:3} with totalSeasons 2.
        if (isSerial && season > 0 && episode > 0) {
            val snapshot = localStorageRepository.getSeriesSnapshot(token) ?: return
            val current = snapshot.maxEpisodePerSeason[season] ?: 0
            if (episode > current) {
                val updated = snapshot.maxEpisodePerSeason.toMutableMap().apply { put(season, episode) }
                localStorageRepository.setSeriesSnapshot(
                    token,
                    SeriesSnapshot(totalSeasons = max(snapshot.totalSeasons, season), maxEpisodePerSeason = updated)
                )
            }
        }
    }
}
