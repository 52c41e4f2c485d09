/*
 * Passes a playback snapshot of one movie (id, title, genres, countries, serial flag, position and
 * total duration in milliseconds, and hour) to the repository and returns its Achievement list.
 */
package com.example.domain.usecase

import com.example.domain.model.Achievement
import com.example.domain.repository.ApiRepository

class CheckAndUnlockAchievementsUseCase(
    private val repo: ApiRepository
) {
    /**
     * This is not a suspend function, so the repository call runs on the caller's thread, and the
     * arguments are forwarded in declared order.
     */
    operator fun invoke(
        movieId: Long,
        title: String,
        genres: List<String>,
        countries: List<String>,
        isSerial: Boolean,
        positionMs: Long,
        totalDurationMs: Long,
        hour: Int
    ): List<Achievement> {
        return repo.checkAndUnlockAchievements(
            movieId, title, genres, countries,
            isSerial, positionMs, totalDurationMs, hour
        )
    }
}
