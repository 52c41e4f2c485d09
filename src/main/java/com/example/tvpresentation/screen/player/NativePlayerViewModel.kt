/*
 * Drives a native video player screen: it loads player metadata for a movie token, chooses a
 * starting season, episode, translation and quality (from saved progress outside trailer mode) and
 * requests a stream, publishing everything through one StateFlow of NativePlayerState. Outside
 * trailer mode, ads are fetched into a queue, and starting playback is gated: prepareForPlayback
 * waits for the prefetch job and shows queued video ads, and only when onVideoAdComplete runs out
 * of ads, or dismissVideoAd is called, does startStream run. Changing translation or episode
 * during playback fetches ads again first, and a chosen season and episode wait in the pending
 * fields until startStream applies them. Retry, quality switching and progress saving all read and
 * update the same shared state.
 */
package com.example.tvpresentation.screen.player

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.domain.model.ResultModel
import com.example.domain.model.episodeTranslationKey
import com.example.domain.model.visibleTranslationsForEpisode
import com.example.domain.usecase.FireTrackingUrlsUseCase
import com.example.domain.usecase.GetPlayerMetaUseCase
import com.example.domain.usecase.GetPlayerStreamUseCase
import com.example.domain.usecase.GetReklamaForPlayerUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.SaveWatchProgressUseCase
import com.example.domain.usecase.SendReklamaStatsUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn

class NativePlayerViewModel(
    private val getPlayerMetaUseCase: GetPlayerMetaUseCase,
    private val getPlayerStreamUseCase: GetPlayerStreamUseCase,
    private val getWatchProgressUseCase: GetWatchProgressUseCase,
    private val saveWatchProgressUseCase: SaveWatchProgressUseCase,
    private val getReklamaForPlayerUseCase: GetReklamaForPlayerUseCase,
    private val sendReklamaStatsUseCase: SendReklamaStatsUseCase,
    private val fireTrackingUrlsUseCase: FireTrackingUrlsUseCase
) : ViewModel() {
    /**
     * Internal, and the view model itself is handed to TranslationStreamCollector and
     * handleLoadStreamError, so state writes can come from there as well as from the methods here;
     * every write here either copies the current value or rebuilds it from scratch.
     */
    internal val _state = MutableStateFlow(NativePlayerState())
    val state: StateFlow<NativePlayerState> = _state.asStateFlow()

    /**
     * Handle of the entry prefetch started by loadReklamaAd; prepareForPlayback joins it, and load
     * and loadReklamaAd cancel it before a new one starts.
     */
    private var reklamaPrefetchJob: Job? = null
    /**
     * Cancelled only by load; each loadReklamaInterstitialBeforeStream call overwrites the
     * reference with its new job.
     */
    private var reklamaInterstitialJob: Job? = null
    /** Сезон/серия, выбранные во время просмотра; применяются в [startStream] после рекламы. */
    private var pendingStreamSeason: Int? = null
    /**
     * Both pending fields are set together and cleared together, and applyPendingStreamTargetIfAny
     * acts only when both are non-null.
     */
    private var pendingStreamEpisode: Int? = null

    /**
     * Moves the pending season and episode into state once, then clears them so a later
     * startStream keeps whatever is in state; startStream calls it before reading season and
     * episode for loadStream.
     */
    private fun applyPendingStreamTargetIfAny() {
        val s = pendingStreamSeason
        val e = pendingStreamEpisode
        if (s != null && e != null) {
            _state.value = _state.value.copy(
                season = s,
                episode = e
            )
            pendingStreamSeason = null
            pendingStreamEpisode = null
        }
    }

    /**
     * isTrailer turns off ad fetching and the saved-progress lookup for this session.
     */
    fun load(tokenMovie: String, isTrailer: Boolean = false) {
        // A blank token only sets the error; isLoading is left as it was and no request starts.
        if (tokenMovie.isBlank()) {
            _state.value = _state.value.copy(error = "Нет токена фильма")
            return
        }
        // Cancelling both ad jobs and dropping the pending target stops results from a previous
        // token from landing in this session's state.
        reklamaPrefetchJob?.cancel()
        reklamaInterstitialJob?.cancel()
        pendingStreamSeason = null
        pendingStreamEpisode = null
        // This copy keeps meta, stream, season and the rest until a successful result rebuilds the
        // state; only loading, error, trailer flag, ad fields, pending token and the per-episode
        // translation maps are reset here.
        _state.value = _state.value.copy(
            isLoading = true,
            error = null,
            isTrailer = isTrailer,
            reklamaAdQueue = emptyList(),
            reklamaAd = null,
            showVideoAdBeforePlayback = false,
            reklamaInterstitialTotal = 0,
            pendingToken = null,
            failedTranslationIdsByEpisodeKey = emptyMap(),
            allowedTranslationIdsByEpisodeKey = emptyMap()
        )

        viewModelScope.launch {
            getPlayerMetaUseCase(tokenMovie)
                .flowOn(Dispatchers.IO)
                .catch { e ->
                    _state.value = NativePlayerState(error = e.message ?: "Ошибка загрузки")
                }
                .collect { result ->
                    when (result.status) {
                        // Intermediate statuses leave the loading state set above unchanged.
                        ResultModel.Status.NONE, ResultModel.Status.LOADING -> Unit
                        // A failure replaces the whole state with a default one carrying only the
                        // error, so meta and the trailer flag are dropped too.
                        ResultModel.Status.FAILURE, ResultModel.Status.ERROR -> {
                            _state.value = NativePlayerState(error = result.message ?: "Ошибка загрузки")
                        }
                        ResultModel.Status.SUCCESS -> {
                            val meta = result.data
                            if (meta == null) {
                                _state.value = NativePlayerState(error = "Пустой ответ плеера")
                            } else {
                                // The first translation and first quality name are the defaults;
                                // with no translations the state gets meta and an error, and no
                                // stream is requested.
                                val translationId = meta.translations.firstOrNull()?.id
                                val firstQuality = meta.qualityNames.firstOrNull()
                                if (translationId == null) {
                                    _state.value = NativePlayerState(
                                        isLoading = false,
                                        meta = meta,
                                        isTrailer = isTrailer,
                                        error = "Нет доступных переводов"
                                    )
                                } else {
                                    // The state is rebuilt from scratch at season 1, episode 1
                                    // with the first translation and quality. isLoading stays true
                                    // until a stream arrives.
                                    _state.value = NativePlayerState(
                                        isLoading = true,
                                        meta = meta,
                                        season = 1,
                                        episode = 1,
                                        translationId = translationId,
                                        quality = firstQuality,
                                        isTrailer = isTrailer
                                    )
                                    // A trailer goes straight to season 1, episode 1 with the
                                    // first translation, with no ad prefetch and no progress
                                    // lookup.
                                    if (isTrailer) {
                                        loadStream(tokenMovie, translationId, 1, 1, true)
                                    } else {
                                        // The prefetch runs on its own coroutine, concurrently
                                        // with the progress lookup and the stream request below.
                                        loadReklamaAd()
                                        // Saved progress is read only outside trailer mode.
                                        // Progress with a position of zero or less is ignored, and
                                        // the stream then starts at season 1, episode 1 with the
                                        // first translation.
                                        run {
                                            // With no saved progress the block is left and the
                                            // default request at the end of this branch runs.
                                            val progress = getWatchProgressUseCase(tokenMovie) ?: return@run
                                            if (progress.positionMs <= 0L) return@run
                                            // Non-positive saved values fall back one by one:
                                            // saved season 0, episode 4 gives season 1, episode 4;
                                            // a translation id of 0 or less becomes the first
                                            // translation.
                                            val targetSeason = if (progress.season > 0) progress.season else 1
                                            val targetEpisode = if (progress.episode > 0) progress.episode else 1
                                            val targetTranslation = if (progress.translationId > 0) progress.translationId else translationId
                                            val seasonInfo = meta.seasons.find { it.season == targetSeason }
                                            val targetEpisodeInfo = seasonInfo?.episodes?.find { it == targetEpisode }
                                            val targetTranslations = targetEpisodeInfo?.let {
                                                // The key comes from episodeTranslationKey with
                                                // isSerial, season and episode; with no entry for it
                                                // the movie-wide list is used, and a season or
                                                // episode missing from meta gives an empty list, so
                                                // the check below fails.
                                                meta.episodeTranslations[episodeTranslationKey(meta.isSerial, targetSeason, it)] ?: meta.translations
                                            }.orEmpty()
                                            // The saved translation is kept only if the saved
                                            // episode lists it as available. Otherwise the state
                                            // falls back to 1/1 and the first translation but
                                            // keeps savedPositionMs. Example: saved season 2,
                                            // episode 3, translation 7 with 7 unavailable there
                                            // gives season 1, episode 1, first translation.
                                            val validTranslation = targetTranslations.any { it.id == targetTranslation }
                                            val finalSeason = if (validTranslation) targetSeason else 1
                                            val finalEpisode = if (validTranslation) targetEpisode else 1
                                            val finalTranslation = if (validTranslation) targetTranslation else translationId
                                            _state.value = NativePlayerState(
                                                isLoading = true,
                                                meta = meta,
                                                season = finalSeason,
                                                episode = finalEpisode,
                                                translationId = finalTranslation,
                                                quality = firstQuality,
                                                savedPositionMs = progress.positionMs,
                                                isTrailer = isTrailer
                                            )
                                            // return@collect skips the default request below, so
                                            // each success emission issues exactly one stream
                                            // request.
                                            loadStream(tokenMovie, finalTranslation, finalSeason, finalEpisode, false)
                                            return@collect
                                        }
                                        // Reached when there is no saved progress or its position
                                        // is zero or less.
                                        loadStream(tokenMovie, translationId, 1, 1, false)
                                    }
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Marks loading, then collects the stream flow on IO; each emission goes to a
     * TranslationStreamCollector holding the requested translation, season, episode, trailer flag
     * and token, and exceptions go to handleLoadStreamError. Each call launches a new collection
     * without cancelling earlier ones.
     */
    internal fun loadStream(tokenMovie: String, translationId: Int, season: Int, episode: Int, isTrailer: Boolean = false) {
        _state.value = _state.value.copy(isLoading = true)
        viewModelScope.launch {
            getPlayerStreamUseCase(tokenMovie, translationId, season, episode, isTrailer)
                .flowOn(Dispatchers.IO)
                .catch { e -> handleLoadStreamError(this, e) }
                .collect(TranslationStreamCollector(this@NativePlayerViewModel, translationId, season, episode, isTrailer, tokenMovie))
        }
    }

    /** Запустить предзагрузку так, чтобы вызывающая корутина могла [Job.join] её завершения. */
    private fun loadReklamaAd() {
        // Cancelling first leaves only one prefetch able to write the ad queue.
        reklamaPrefetchJob?.cancel()
        reklamaPrefetchJob = viewModelScope.launch(Dispatchers.IO) {
            val adsResult = getReklamaForPlayerUseCase()
            val ads = if (adsResult.status == ResultModel.Status.SUCCESS) {
                adsResult.data.orEmpty()
            } else {
                emptyList()
            }
            // The queue starts at the first ad with a non-blank videoUrl: ads before it are
            // dropped, ads after it are kept even without video. Example: [A no video, B video, C
            // no video] gives queue [B, C] with head B; a non-success result or no video ad gives
            // an empty queue and a null head.
            val withVideo = ads.firstOrNull { !it.videoUrl.isNullOrBlank() }
            val queueFromFirst = if (withVideo != null) ads.drop(ads.indexOf(withVideo)) else emptyList()
            val head = queueFromFirst.firstOrNull()
            Log.i(
                "ReklamaPlayer",
                "for-player завершён: success=${adsResult.status == ResultModel.Status.SUCCESS} " +
                    "роликов=${ads.size} в_очереди_с_видео=${queueFromFirst.size} id=${head?.id}"
            )
            // The result is written back on the main dispatcher, where the other state writers in
            // this class run.
            withContext(Dispatchers.Main.immediate) {
                _state.value = _state.value.copy(
                    reklamaAdQueue = queueFromFirst,
                    reklamaAd = head
                )
            }
        }
    }

    /** Перед сменой озвучки / серии: заново подгружаем рекламу, не используя предзагрузку при входе в плеер. */
    private fun loadReklamaInterstitialBeforeStream(
        tokenMovie: String,
        fromBeginningAfterAds: Boolean
    ) {
        // Each call makes a fresh request on IO instead of reusing the queue from the entry
        // prefetch.
        reklamaInterstitialJob = viewModelScope.launch(Dispatchers.IO) {
            val adsResult = getReklamaForPlayerUseCase()
            val ads = if (adsResult.status == ResultModel.Status.SUCCESS) {
                adsResult.data.orEmpty()
            } else {
                emptyList()
            }
            withContext(Dispatchers.Main.immediate) {
                val s = _state.value
                // If meta is gone or the session became a trailer while the request ran, the
                // pending target is dropped and nothing starts.
                if (s.meta == null || s.isTrailer) {
                    pendingStreamSeason = null
                    pendingStreamEpisode = null
                    return@withContext
                }
                val withVideo = ads.firstOrNull { !it.videoUrl.isNullOrBlank() }
                // Same trimming as the prefetch: the queue starts at the first ad with a video
                // URL.
                val queue = if (withVideo != null) {
                    ads.drop(ads.indexOf(withVideo))
                } else {
                    emptyList()
                }
                val head = queue.firstOrNull()
                // A non-empty queue puts the screen into ad mode and stores the token and restart
                // flag that onVideoAdComplete or dismissVideoAd later pass to startStream; an
                // empty queue starts the stream at once.
                if (queue.isNotEmpty()) {
                    _state.value = _state.value.copy(
                        reklamaAdQueue = queue,
                        reklamaAd = head,
                        showVideoAdBeforePlayback = true,
                        reklamaInterstitialTotal = queue.size,
                        pendingToken = tokenMovie,
                        pendingFromBeginning = fromBeginningAfterAds
                    )
                } else {
                    startStream(tokenMovie, fromBeginningAfterAds)
                }
            }
        }
    }

    /**
     * Ждёт завершения предзагрузки рекламы; если есть ролик — показывает его,
     * иначе сразу запускает поток через [startStream].
     */
    fun prepareForPlayback(tokenMovie: String, fromBeginning: Boolean = true): Job =
        viewModelScope.launch {
            // join returns at once when there is no prefetch job or it has finished; if it was
            // cancelled, join still returns and the state may hold no ad.
            reklamaPrefetchJob?.join()

            val ad = _state.value.reklamaAd
            val adUrl = ad?.videoUrl
            val hasAd = !adUrl.isNullOrBlank()
            Log.i(
                "ReklamaPlayer",
                "старт контента: prefetch дождались, показ_преролла=$hasAd"
            )
            // An ad is shown only when the queue head has a non-blank videoUrl; otherwise playback
            // starts directly.
            if (ad != null && !adUrl.isNullOrBlank()) {
                // The total shown is the queue length, at least 1.
                val queueLen = _state.value.reklamaAdQueue.size.coerceAtLeast(1)
                _state.value = _state.value.copy(
                    showVideoAdBeforePlayback = true,
                    reklamaInterstitialTotal = queueLen,
                    pendingToken = tokenMovie,
                    pendingFromBeginning = fromBeginning
                )
                // Impression URLs of the first ad are fired here as a child job on IO; impressions
                // of later ads are fired in onVideoAdComplete.
                val imp = ad.impressionUrls.takeIf { it.isNotEmpty() }
                if (imp != null) {
                    launch(Dispatchers.IO) {
                        fireTrackingUrlsUseCase(imp)
                    }
                }
            } else {
                startStream(tokenMovie, fromBeginning)
            }
        }

    /** Синхронно задаёт позицию возобновления. */
    fun setSavedProgress(positionMs: Long) {
        // A negative position is stored as 0, which startStream treats as no initial seek.
        _state.value = _state.value.copy(savedPositionMs = positionMs.coerceAtLeast(0L))
    }

    /**
     * Вызвать, когда рекламный ролик завершился: отправляет статистику просмотра
     * ([watchedSec], [skippedSec], [completed] — 1/0) и показывает следующий ролик из очереди либо запускает поток.
     */
    fun onVideoAdComplete(watchedSec: Int, skippedSec: Int, completed: Int) {
        // The queue head is taken to be the ad that just finished.
        val queue = _state.value.reklamaAdQueue
        val currentAd = queue.firstOrNull()
        val token = _state.value.pendingToken
        // Without a pending token the call does nothing, statistics included.
        if (token != null) {
            val fromBeginning = _state.value.pendingFromBeginning
            if (currentAd != null) {
                // Statistics for the finished ad go out as a "view" event on IO without waiting
                // for the result.
                viewModelScope.launch(Dispatchers.IO) {
                    sendReklamaStatsUseCase(
                        currentAd.id,
                        "view",
                        watchedSec,
                        skippedSec,
                        completed
                    )
                }
            }
            // The next ad is the first in the rest of the queue with a video URL, and entries
            // before it are skipped. Example: after A in [A, B no video, C], the queue becomes [C]
            // and C's impressions fire.
            val queueTail = queue.drop(1)
            val rawNext = queueTail.firstOrNull { !it.videoUrl.isNullOrBlank() }
            if (rawNext != null) {
                val queueFromNext = queueTail.drop(queueTail.indexOf(rawNext))
                _state.value = _state.value.copy(
                    reklamaAdQueue = queueFromNext,
                    reklamaAd = queueFromNext.first(),
                    showVideoAdBeforePlayback = true
                )
                queueFromNext.first().impressionUrls.takeIf { it.isNotEmpty() }?.let { urls ->
                    viewModelScope.launch(Dispatchers.IO) {
                        fireTrackingUrlsUseCase(urls)
                    }
                }
            } else {
                // Once no ad with video remains, ad mode is cleared and the stream starts with the
                // restart flag stored when ad mode began.
                _state.value = _state.value.copy(
                    reklamaAdQueue = emptyList(),
                    reklamaAd = null,
                    showVideoAdBeforePlayback = false,
                    reklamaInterstitialTotal = 0,
                    pendingToken = null
                )
                startStream(token, fromBeginning)
            }
        }
    }

    /** Закрывает рекламу без отправки статистики и запускает поток. */
    fun dismissVideoAd() {
        // Without a pending token there is no ad flow to close, so nothing happens.
        val token = _state.value.pendingToken ?: return
        val fromBeginning = _state.value.pendingFromBeginning
        _state.value = _state.value.copy(
            reklamaAdQueue = emptyList(),
            reklamaAd = null,
            showVideoAdBeforePlayback = false,
            reklamaInterstitialTotal = 0,
            pendingToken = null
        )
        startStream(token, fromBeginning)
    }

    /** Сбрасывает позицию начальной перемотки после её применения к плееру. */
    fun clearInitialSeek() {
        // Setting it back to null keeps a later state emission from seeking the player again.
        _state.value = _state.value.copy(initialSeekMs = null)
    }

    /**
     * Запуск потока после рекламы или сразу: при [fromBeginning] всегда с 0;
     * иначе — с `savedPositionMs`.
     */
    private fun startStream(tokenMovie: String, fromBeginning: Boolean = true) {
        applyPendingStreamTargetIfAny()
        // fromBeginning or a saved position of zero gives no seek. Example: fromBeginning false
        // with savedPositionMs 95000 gives initialSeekMs 95000.
        val recoveredPos = if (fromBeginning) 0L else _state.value.savedPositionMs
        _state.value = _state.value.copy(
            initialSeekMs = if (recoveredPos > 0L) recoveredPos else null
        )
        // State is read after the pending target is applied, so a season and episode chosen before
        // the interstitial are the ones requested.
        loadStream(tokenMovie, _state.value.translationId, _state.value.season, _state.value.episode, _state.value.isTrailer)
    }

    fun selectTranslation(tokenMovie: String, translationId: Int) {
        // The id is stored even with no stream yet, so a later startStream uses it.
        _state.value = _state.value.copy(translationId = translationId)
        // With a stream already playing, a trailer reloads directly; otherwise ads are fetched
        // first and playback resumes from savedPositionMs.
        if (_state.value.stream != null) {
            if (_state.value.isTrailer) {
                loadStream(tokenMovie, translationId, _state.value.season, _state.value.episode, true)
            } else {
                loadReklamaInterstitialBeforeStream(tokenMovie, false)
            }
        }
    }

    fun selectSeasonEpisode(tokenMovie: String, season: Int, episode: Int) {
        if (_state.value.stream != null) {
            if (_state.value.isTrailer) {
                pendingStreamSeason = null
                pendingStreamEpisode = null
                _state.value = _state.value.copy(
                    season = season,
                    episode = episode
                )
                loadStream(tokenMovie, _state.value.translationId, season, episode, true)
            } else {
                // Outside trailer mode the new episode is held pending rather than written to
                // state until startStream runs, and playback then starts from 0.
                pendingStreamSeason = season
                pendingStreamEpisode = episode
                loadReklamaInterstitialBeforeStream(tokenMovie, true)
            }
        } else {
            // With no stream yet the choice is written straight to state and nothing is requested.
            pendingStreamSeason = null
            pendingStreamEpisode = null
            _state.value = _state.value.copy(
                season = season,
                episode = episode
            )
        }
    }

    fun selectQuality(qualityName: String) {
        // An unknown name or a quality without a URL is ignored; a valid one only swaps hlsUrl,
        // with no new stream request.
        val quality = _state.value.stream?.qualities?.find { it.name == qualityName } ?: return
        val url = quality.url ?: return
        _state.value = _state.value.copy(quality = qualityName, hlsUrl = url)
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * Автоматически пробуем следующий доступный перевод/качество для текущего выбора серии.
     * Если кандидатов нет — очищаем ошибку и пытаемся стартовать заново без ручного участия пользователя.
     */
    fun retryWithNextTranslation(tokenMovie: String) {
        // Without meta, the error is cleared and the stream restarts from 0 with the translation,
        // season and episode already in state.
        val meta = _state.value.meta ?: run {
            clearError()
            startStream(tokenMovie); return
        }

        // Candidates come from visibleTranslationsForEpisode for the current episode, given the
        // failed and allowed id maps kept in state.
        val allowed = visibleTranslationsForEpisode(
            meta,
            _state.value.season,
            _state.value.episode,
            _state.value.failedTranslationIdsByEpisodeKey,
            _state.value.allowedTranslationIdsByEpisodeKey
        )

        if (allowed.size >= 2) {
            // A current id not in the list counts as index 0. Example with three candidates: index
            // 0 goes to 1, index 1 to 2, index 2 wraps to 0.
            val currentIndex = allowed.indexOfFirst { it.id == _state.value.translationId }.takeIf { it >= 0 } ?: 0
            val nextIndex = if (currentIndex == 0) 1 else (currentIndex + 1) % allowed.size
            val nextTranslation = allowed[nextIndex].id
            _state.value = _state.value.copy(error = null, translationId = nextTranslation)
            if (_state.value.isTrailer) {
                loadStream(tokenMovie, nextTranslation, _state.value.season, _state.value.episode, true)
            } else {
                loadReklamaInterstitialBeforeStream(tokenMovie, false)
            }
            return
        }

        val qualities = _state.value.stream?.qualities.orEmpty()
        if (qualities.size >= 2) {
            // Steps down from the current quality to the first lower name present in the stream; a
            // name not in this order counts as 2160p. With none lower, any other quality is taken.
            // Example: current 360p with 1080p available gives 1080p.
            val order = listOf("2160p", "1080p", "720p", "480p", "360p")
            val currentName = _state.value.quality ?: qualities.firstOrNull()?.name
            val currentIndex = order.indexOf(currentName).takeIf { it >= 0 } ?: 0
            val nextName = order.drop(currentIndex + 1).firstOrNull { name -> qualities.any { it.name == name } }
                ?: qualities.firstOrNull { it.name != currentName }?.name
            // A candidate without a URL is dropped, so the method falls through to a restart.
            val nextQuality = nextName?.let { name -> qualities.firstOrNull { it.name == name } }?.takeIf { it.url != null }
            if (nextQuality != null) {
                _state.value = _state.value.copy(
                    error = null,
                    hlsUrl = nextQuality.url,
                    quality = nextQuality.name
                )
                return
            }
        }

        // When neither a translation nor a quality switch applies, the error is cleared and the
        // stream restarts from 0.
        clearError()
        startStream(tokenMovie)
    }

    fun setPlayerError(message: String?) {
        // The raw player message goes through toFriendlyPlayerError before it reaches the state.
        _state.value = _state.value.copy(error = toFriendlyPlayerError(message))
    }

    fun updateSavedPositionFromPlayer(token: String?, positionMs: Long, durationMs: Long) {
        val safe = positionMs.coerceAtLeast(0L)
        // Positions under three seconds update neither state nor storage: 2500 is ignored, 3000 is
        // saved.
        if (safe < 3_000L) return
        _state.value = _state.value.copy(savedPositionMs = safe)
        saveProgress(token, safe, durationMs)
    }

    /** [durationMs] is the film's length as the player knows it; an unknown (negative) one is stored as 0. */
    fun saveProgress(token: String?, positionMs: Long, durationMs: Long) {
        // A blank token, missing meta or a position of zero or less skips saving.
        if (token.isNullOrBlank()) return
        val meta = _state.value.meta ?: return
        if (positionMs <= 0L) return
        // Season, episode and translation are read from the current state when the coroutine runs,
        // not taken as parameters.
        viewModelScope.launch {
            saveWatchProgressUseCase(
                token,
                _state.value.season,
                _state.value.episode,
                positionMs,
                meta.isSerial,
                _state.value.translationId,
                durationMs.coerceAtLeast(0L)
            )
        }
    }
}
