/*
 * Passes the movie's id and title, with the given genres, countries, serial flag, playback
 * position, total duration and hour, to checkAndUnlockAchievementsUseCase and returns its
 * achievement list.
 */
package com.example.phonepresentation.screen.movie_details

import com.example.domain.model.Achievement
import com.example.domain.model.MovieModel

internal suspend fun MovieDetailsScreenViewModel.unlockAchievements(
    movie: MovieModel,
    genres: List<String>,
    countries: List<String>,
    isSerial: Boolean,
    positionMs: Long,
    totalDurationMs: Long,
    hour: Int
): List<Achievement> = checkAndUnlockAchievementsUseCase(
    movie.id,
    movie.title,
    genres,
    countries,
    isSerial,
    positionMs,
    totalDurationMs,
    hour
)
