/*
 * Consumes stream-load results for one translation, season and episode, and folds them into the
 * view model's state. Success picks a quality and a translation, clears that translation from the
 * episode's failed set, refreshes the episode's allowed ids and merges the stream's translations
 * into the metadata. Failure records the translation as failed for the episode. For a "direct api"
 * error on a non-default translation, it marks loading again and re-requests the episode with
 * translation id 0. Each branch reads the current state and writes it back with a single copy.
 */
package com.example.tvpresentation.screen.player

import com.example.domain.model.PlayerStreamModel
import com.example.domain.model.ResultModel
import com.example.domain.model.episodeTranslationKey
import kotlinx.coroutines.flow.FlowCollector

internal class TranslationStreamCollector(
    private val viewModel: NativePlayerViewModel,
    private val translationId: Int,
    private val season: Int,
    private val episode: Int,
    private val isTrailer: Boolean,
    private val tokenMovie: String
) : FlowCollector<ResultModel<PlayerStreamModel?>> {
    override suspend fun emit(model: ResultModel<PlayerStreamModel?>) {
        try {
            when (model.status) {
                ResultModel.Status.SUCCESS -> {
                    val data = model.data
                    val qualities = data?.qualities.orEmpty()
                    val preferredNames = listOf("2160p", "1080p", "720p", "480p", "360p")
                    // Picks the highest listed quality that is present, e.g. [720p, 1080p] gives
                    // 1080p. If none match, the next line falls back to the first quality, and an
                    // empty list leaves hlsUrl and quality null.
                    val preferredQualityName = preferredNames.firstOrNull { pref -> qualities.any { q -> q.name == pref } }
                    val selectedQuality = qualities.firstOrNull { q -> q.name == preferredQualityName } ?: qualities.firstOrNull()

                    val meta = viewModel._state.value.meta
                    // The key is null when no metadata is loaded yet, which skips all per-episode
                    // map updates below.
                    val requestedEpisodeKey = meta?.let { episodeTranslationKey(it.isSerial, season, episode) }
                    // Id 0 requests the default translation. The stream's first available
                    // translation then becomes the selected id, or 0 if the stream lists none.
                    val selectedTranslationId = if (translationId == 0) data?.availableTranslations?.firstOrNull()?.id ?: 0 else translationId
                    val failedMap = viewModel._state.value.failedTranslationIdsByEpisodeKey
                    // A successful load removes the selected id from this episode's failed set,
                    // and the episode key is dropped once its set is empty.
                    val updatedFailedMap = if (requestedEpisodeKey != null) {
                        val currentFailed = failedMap[requestedEpisodeKey].orEmpty()
                        val cleaned = currentFailed - selectedTranslationId
                        if (cleaned.isEmpty()) failedMap - requestedEpisodeKey else failedMap + (requestedEpisodeKey to cleaned)
                    } else failedMap
                    val allowedMap = viewModel._state.value.allowedTranslationIdsByEpisodeKey
                    val resolvedAllowedIds = data?.availableTranslationIds
                    // Ids reported by the stream replace the episode's allowed set. Otherwise, if
                    // the episode had failures before this update, the selected id is added to the
                    // previous allowed set.
                    val updatedAllowedMap = when {
                        requestedEpisodeKey == null -> allowedMap
                        !resolvedAllowedIds.isNullOrEmpty() -> allowedMap + (requestedEpisodeKey to resolvedAllowedIds)
                        viewModel._state.value.failedTranslationIdsByEpisodeKey[requestedEpisodeKey].orEmpty().isNotEmpty() -> {
                            val prev = allowedMap[requestedEpisodeKey].orEmpty()
                            allowedMap + (requestedEpisodeKey to (prev + selectedTranslationId))
                        }
                        else -> allowedMap
                    }
                    // Stream translations come first, so distinctBy keeps their entries over
                    // metadata entries with the same id.
                    val mergedMeta = run {
                        val resolved = data?.availableTranslations
                        val metaFull = meta
                        if (resolved.isNullOrEmpty() || metaFull == null) return@run metaFull
                        val merged = (resolved + metaFull.translations).distinctBy { it.id }
                        metaFull.copy(translations = merged)
                    }
                    viewModel._state.value = viewModel._state.value.copy(
                        isLoading = false,
                        error = null,
                        hlsUrl = selectedQuality?.url,
                        meta = mergedMeta,
                        stream = data,
                        translationId = selectedTranslationId,
                        season = season,
                        episode = episode,
                        quality = selectedQuality?.name,
                        failedTranslationIdsByEpisodeKey = updatedFailedMap,
                        allowedTranslationIdsByEpisodeKey = updatedAllowedMap,
                    )
                }
                ResultModel.Status.FAILURE -> {
                    val meta = viewModel._state.value.meta
                    // Trailers and loads without metadata skip the per-episode bookkeeping and
                    // only show an error.
                    if (!isTrailer && meta != null) {
                        val episodeKey = episodeTranslationKey(meta.isSerial, season, episode)
                        val currentMap = viewModel._state.value.failedTranslationIdsByEpisodeKey
                        val updatedFailed = currentMap[episodeKey].orEmpty() + translationId
                        val updatedMap = currentMap + (episodeKey to updatedFailed)
                        // Drops the episode's allowed set in both the retry and the error paths.
                        val allowedMap = viewModel._state.value.allowedTranslationIdsByEpisodeKey - episodeKey
                        val isDirectApiError = model.message?.lowercase()?.contains("direct api") == true
                        // Retrying only when the failed id is nonzero stops a loop: if the default
                        // translation also fails with this error, the else branch reports that no
                        // translation is available.
                        if (isDirectApiError && translationId > 0) {
                            // Retry the episode with the default translation
                            viewModel._state.value = viewModel._state.value.copy(
                                isLoading = true,
                                failedTranslationIdsByEpisodeKey = updatedMap,
                                allowedTranslationIdsByEpisodeKey = allowedMap
                            )
                            // State is written before the reload, so the failed set is already in
                            // place when the reload's result arrives.
                            viewModel.loadStream(tokenMovie, 0, season, episode, isTrailer)
                        } else {
                            val finalError = if (isDirectApiError) {
                                "Ни одна озвучка не доступна для выбранной серии."
                            } else toFriendlyPlayerError(model.message, "Ошибка загрузки потока")
                            viewModel._state.value = viewModel._state.value.copy(
                                isLoading = false,
                                error = finalError,
                                failedTranslationIdsByEpisodeKey = updatedMap,
                                allowedTranslationIdsByEpisodeKey = allowedMap
                            )
                        }
                    } else {
                        viewModel._state.value = viewModel._state.value.copy(
                            isLoading = false,
                            error = toFriendlyPlayerError(model.message, "Ошибка загрузки потока")
                        )
                    }
                }
                else -> {}
            }
        } catch (e: Exception) {
            // Any exception thrown while handling a result, including one from the reload call,
            // ends loading with an error.
            viewModel._state.value = viewModel._state.value.copy(
                isLoading = false,
                error = toFriendlyPlayerError(e.message, "Ошибка загрузки потока. Попробуйте ещё раз.")
            )
        }
    }
}
