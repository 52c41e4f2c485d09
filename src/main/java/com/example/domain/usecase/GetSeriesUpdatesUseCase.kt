package com.example.domain.usecase

import com.example.domain.model.MovieModel
import com.example.domain.model.ResultModel
import com.example.domain.model.SeriesSnapshot
import com.example.domain.model.SeriesUpdateInfo
import com.example.domain.repository.ApiRepository
import com.example.domain.repository.LocalStorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn

class GetSeriesUpdatesUseCase(
    private val apiRepository: ApiRepository,
    private val getWatchProgressUseCase: GetWatchProgressUseCase,
    private val localStorageRepository: LocalStorageRepository
) {
    // Category ids that mark a movie as a series
    private val seriesCategories = setOf(28, 29, 31, 32)

    /**
     * Checks run concurrently, and results keep the input order. An exception thrown before the
     * try in checkMovie cancels the other checks and propagates.
     */
    suspend operator fun invoke(movies: List<MovieModel>): List<SeriesUpdateInfo> = coroutineScope {
        val jobs = movies.map { movie ->
            async(Dispatchers.IO) {
                checkMovie(movie)
            }
        }
        jobs.mapNotNull { it.await() }
    }

    private suspend fun checkMovie(movie: MovieModel): SeriesUpdateInfo? {

        val isSeries = movie.category.any { it in seriesCategories }
        if (!isSeries) return null

        // 2. Extract iframe_url from xFields and parse token_movie
        val iframeUrl = movie.xFields["iframe_url"] ?: return null
        val token = extractToken(iframeUrl) ?: return null

        // 3. Get watch progress for this movie
        val progress = getWatchProgressUseCase(token) ?: return null

        // 4. Check progress thresholds:
        // season must be known, and the user is at episode 2+, OR episode 1 at >= 20 minutes (1200000ms)
        if (progress.season <= 0) return null
        val meetsThreshold = when {
            progress.episode >= 2 -> true
            progress.episode == 1 && progress.positionMs >= 1200000L -> true
            else -> false
        }
        if (!meetsThreshold) return null

        // 5. Fetch current playerMeta from network
        return try {
            // The first non-LOADING emission decides the result. A flow that ends without one
            // throws, and the catch below turns that into null.
            val result = apiRepository.getPlayerMeta(token)
                .flowOn(Dispatchers.IO)
                .filter { it.status != ResultModel.Status.LOADING }
                .first()

            if (result.status != ResultModel.Status.SUCCESS) return null
            val data = result.data ?: return null

            // 6. Parse current seasons and episodes
            val maxSeason = data.seasons.maxOfOrNull { it.season } ?: 0
            // A season with no episodes maps to 0. If season numbers repeat, the last entry wins.
            val maxEpisodePerSeason = data.seasons.associate { season ->
                season.season to (season.episodes.maxOrNull() ?: 0)
            }

            // 7. Get previously saved snapshot, or save the current one on first check
            val currentSnapshot = SeriesSnapshot(maxSeason,maxEpisodePerSeason)
            // An empty seasons list gives 0 here. Returning before the save keeps an empty
            // response from becoming the baseline.
            if (currentSnapshot.totalSeasons == 0) return null

            val previousSnapshot = localStorageRepository.getSeriesSnapshot(token)

            // First check only stores a baseline and reports nothing. An existing snapshot is
            // never overwritten here; the current one is handed back in the result instead.
            if (previousSnapshot == null) {
                localStorageRepository.setSeriesSnapshot(token, currentSnapshot)
                return null
            }

            // 8. Compare: check for season update
            var newSeason: Int? = null
            // A season update, for example 2 to 3, reports newSeason 3 and skips the episode
            // check.
            if (currentSnapshot.totalSeasons > previousSnapshot.totalSeasons) {
                newSeason = currentSnapshot.totalSeasons
            }

            // 9. Compare: check for episode update (only if no season update)
            var newEpisode: Int? = null
            var updatedEpisodeSeason: Int? = null
            if (newSeason == null) {

                // Only the highest season number is compared. For example, previous {1:10, 2:5}
                // and current {1:10, 2:7} give newEpisode 7 and updatedSeason 2.
                val lastSeason = currentSnapshot.totalSeasons
                val currentMaxEp: Int = currentSnapshot.maxEpisodePerSeason[lastSeason] ?: 0
                val previousMaxEp: Int = previousSnapshot.maxEpisodePerSeason[lastSeason] ?: 0
                if (currentMaxEp > previousMaxEp) {
                    newEpisode = currentMaxEp
                    updatedEpisodeSeason = lastSeason
                }
            }

            if (newSeason != null || newEpisode != null) {
                SeriesUpdateInfo(
                    movie = movie,
                    newSeason = newSeason,
                    newEpisode = newEpisode,
                    updatedSeason = updatedEpisodeSeason,
                    userSeason = progress.season,
                    userEpisode = progress.episode,
                    snapshotToken = token,
                    currentSnapshot = currentSnapshot
                )
            } else {
                // No update detected
                null
            }
        } catch (e: Exception) {
            println("SeriesUpdates: getPlayerMeta failed for token $token: ${e.message}")
            null
        }
    }

    /**
     * Extract token from iframe_url.
     * Looks for "token_movie=" parameter and uses its value as the token.
     * If no "token_movie=" found, falls back to treating the whole xFields value as the token.
     */
    private fun extractToken(iframeUrl: String?): String? {
        if (iframeUrl == null) return null
        val trimmed = iframeUrl.trim()

        // Check if URL contains "token_movie="
        if (trimmed.contains("token_movie=")) {
            // "&amp;" is unescaped first. Only "&token" ends the value, so "token_movie=abc&x=1"
            // yields "abc&x=1".
            val afterPrefix = trimmed.replace("&amp;","&").substringAfter("token_movie=")
            // Token value continues up to the next "&token"
            val tokenValue = afterPrefix.substringBefore("&token").trim()
            return tokenValue.takeIf { it.isNotEmpty() }
        }

        // Fallback: treat the whole xFields value as the token (old format)
        return if (trimmed.isNotBlank() && !trimmed.startsWith("http") && trimmed.length < 500) {
            trimmed
        } else {
            null
        }
    }
}
