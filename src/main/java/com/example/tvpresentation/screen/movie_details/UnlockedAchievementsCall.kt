/*
 * Holds the inputs of one achievement check; invoke passes the movie's id and title with its
 * genres, countries, serial flag, playback position, total duration and hour to the view model's
 * achievement use case and returns the achievements it yields.
 */
package com.example.tvpresentation.screen.movie_details

import com.example.domain.model.Achievement
import com.example.domain.model.MovieModel

internal class UnlockedAchievementsCall(
    private val viewModel: MovieDetailsScreenViewModel,
    private val movie: MovieModel,
    private val genres: List<String>,
    private val countries: List<String>,
    private val isSerial: Boolean,
    private val positionMs: Long,
    private val totalDurationMs: Long,
    private val hour: Int
) {
    suspend operator fun invoke(): List<Achievement> =
        viewModel.checkAndUnlockAchievementsUseCase(
            movie.id,
            movie.title,
            genres,
            countries,
            isSerial,
            positionMs,
            totalDurationMs,
            hour
        )
}
