/*
 * Turns each ResultModel emission for one content token into NativePlayerViewModel state updates.
 * On success it picks a default translation and a season and episode, publishes the metadata,
 * then, unless isTrailer is set, overlays any saved watch progress before calling loadReklamaAd. A
 * FAILURE status or an exception thrown while handling an emission ends loading and sets a
 * friendly error. Any other status leaves state untouched.
 */
package com.example.tvpresentation.screen.player

import com.example.domain.model.PlayerMetaModel
import com.example.domain.model.ResultModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] for [ResultModel] emissions of a content token.
 */
internal class LoadResultCollector(
    private val viewModel: NativePlayerViewModel,
    private val tokenMovie: String,
    private val isTrailer: Boolean,
) : FlowCollector<ResultModel<PlayerMetaModel>> {

    override suspend fun emit(model: ResultModel<PlayerMetaModel>) {
        try {
            when (model.status) {
                ResultModel.Status.SUCCESS -> {
                    val data = model.data
                    // Missing data or an empty translation list stops here with an error, so
                    // first() below always has an element and no ad is requested.
                    if (data == null || data.translations.isNullOrEmpty()) {
                        viewModel._state.value = viewModel._state.value.copy(
                            isLoading = false,
                            meta = data,
                            error = "Нет доступных озвучек для этого контента",
                        )
                        return
                    }
                    // A non-positive defaultTranslationId counts as unset; e.g. 0 with
                    // translations [7, 9] gives 7.
                    val defaultId = if (data.defaultTranslationId > 0) {
                        data.defaultTranslationId
                    } else {
                        data.translations.first().id
                    }
                    val season: Int
                    val episode: Int
                    // Serials start at the first listed season and its first episode, or episode 1
                    // if that season lists none; other content keeps the season and episode
                    // already in state.
                    if (data.isSerial && data.seasons.isNotEmpty()) {
                        season = data.seasons.first().season
                        episode = data.seasons.first().episodes.firstOrNull() ?: 1
                    } else {
                        season = viewModel._state.value.season
                        episode = viewModel._state.value.episode
                    }
                    // Must be published before the restore block, which reads season and episode
                    // back from this updated state as its fallbacks.
                    viewModel._state.value = viewModel._state.value.copy(
                        isLoading = false,
                        meta = data,
                        translationId = defaultId,
                        season = season,
                        episode = episode,
                        token = tokenMovie,
                    )
                    // Restore saved progress: the translation if this title still has it,
                    // season/episode for serials, and the playback position.
                    if (!isTrailer) {
                        val saved = viewModel.getWatchProgressUseCase(tokenMovie)
                        if (saved != null) {
                            // A saved translation is kept only if it is positive and still
                            // offered; e.g. saved 12 with translations [7, 9] falls back to
                            // defaultId.
                            val restoredTranslation = when {
                                saved.translationId > 0 &&
                                    data.translations.any { it.id == saved.translationId } ->
                                    saved.translationId
                                else -> defaultId
                            }
                            viewModel._state.value = viewModel._state.value.copy(
                                translationId = restoredTranslation,
                                season = if (data.isSerial && saved.season > 0) saved.season else viewModel._state.value.season,
                                episode = if (data.isSerial && saved.episode > 0) saved.episode else viewModel._state.value.episode,
                                savedPositionMs = saved.positionMs,
                            )
                        }
                    }
                    viewModel.loadReklamaAd()
                }
                ResultModel.Status.FAILURE -> viewModel._state.value = viewModel._state.value.copy(
                    isLoading = false,
                    error = toFriendlyPlayerError(model.message, "Ошибка загрузки метаданных. Проверьте интернет."),
                )
                else -> Unit
            }
        } catch (e: Exception) {
            // An exception from the steps above, including the watch-progress lookup, ends loading
            // with an error instead of leaving the collector.
            viewModel._state.value = viewModel._state.value.copy(
                isLoading = false,
                error = toFriendlyPlayerError(e.message, "Ошибка данных. Попробуйте ещё раз."),
            )
        }
    }
}
