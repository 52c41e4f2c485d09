/*
 * Hosts film and trailer playback with pre-roll ads. PlayerScreen loads the stream through
 * NativePlayerViewModel and waits for metadata and playback preparation before letting the film
 * play. One shared ExoPlayer receives either the current direct video ad or the film's HLS URL,
 * while VAST ads are handed to ImaVastTvAdOverlay, drawn on top. Player end and error events,
 * skips and the overlay's callback all report ad results to the model. Progress is saved every 10
 * s while playing, on back and on disposal, and a dialog changes quality, translation, season and
 * episode.
 */
package com.example.tvpresentation.screen.player

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.domain.model.visibleTranslationsForEpisode
import com.example.tvpresentation.components.SelectWatchParametersDialog
import com.example.tvpresentation.palette
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

/**
 * Names of the screen's arguments, matching the parameters of PlayerScreen.
 */
object PlayerScreen {
    const val PLAYER_TOKEN = "playerToken"
    const val IS_SERIAL = "isSerial"
    const val MAX_SEASON = "maxSeasons"
    const val MAX_EPISODE = "maxEpisode"
    const val IS_TRAILER = "isTrailer"
    const val SAVED_POSITION_MS = "savedPositionMs"
}

/** How often the position of the playing film is saved. */
private const val PROGRESS_SAVE_INTERVAL_MS = 10_000L

/**
 * Plays the film or trailer for playerToken; savedPositionMs serves as the resume point only when
 * the model holds none, and maxSeasons and maxEpisode bound the episode picker for a series.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(
    playerToken: String?,
    savedPositionMs: Long,
    isTrailer: Boolean,
    isSerial: Boolean,
    maxEpisode: Int,
    maxSeasons: Int,
    onBack: () -> Unit,
    model: NativePlayerViewModel = koinViewModel(),
) {
    // A null token becomes an empty string, so loading and saving always receive a string.
    val token = playerToken.orEmpty()
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // One player for the screen's whole lifetime, shared by ads and film and released on disposal.
    val player = remember { ExoPlayer.Builder(context).build() }
    // The film starts only once the pre-roll decision is made, so an ad always comes first.
    var contentAllowed by remember { mutableStateOf(isTrailer) }
    var showParams by remember { mutableStateOf(false) }
    // Season and episode of the film item in the player, to keep the position on a quality change.
    var playingEpisodeKey by remember { mutableStateOf<String?>(null) }

    // Reloads whenever the token changes.
    LaunchedEffect(token) { model.load(token, isTrailer) }

    val metaLoaded = state.meta != null
    // Runs when metadata first arrives, and trailers skip it: it seeds the resume point, waits for
    // playback preparation to finish and only then lets the film URL through.
    LaunchedEffect(metaLoaded) {
        if (!metaLoaded || isTrailer) return@LaunchedEffect
        // A position the model already has wins over the route's value.
        if (model.state.value.savedPositionMs <= 0L) model.setSavedProgress(savedPositionMs)
        model.prepareForPlayback(token, fromBeginning = false).join()
        contentAllowed = true
    }

    // An ad is shown only while the model still asks for one before playback; VAST ads get no
    // direct URL because the overlay plays them.
    val ad = state.reklamaAd?.takeIf { state.showVideoAdBeforePlayback }
    val adVideoUrl = ad?.videoUrl?.takeIf { !ad.isVastAdTag }
    // The film waits both for preparation and for the pre-roll to be cleared.
    val contentUrl = state.hlsUrl?.takeIf { contentAllowed && !state.showVideoAdBeforePlayback }
    // Lets the listener, which is registered only once, read whether an ad is currently in the
    // player.
    val playingAd by rememberUpdatedState(adVideoUrl != null)

    // Restarts on each change of either URL; the ad URL takes precedence, and with neither URL the
    // player is stopped.
    LaunchedEffect(adVideoUrl, contentUrl) {
        val url = adVideoUrl ?: contentUrl
        if (url == null) {
            player.stop()
            return@LaunchedEffect
        }
        val s = model.state.value
        val episodeKey = "${s.season}_${s.episode}"
        // Start point: ads start at 0, then a pending initial seek applies, then the current
        // position if the same season and episode is loaded (on a quality change key 1_3 at 120000
        // ms resumes at 120000), else 0.
        val startMs = when {
            adVideoUrl != null -> 0L
            s.initialSeekMs != null -> s.initialSeekMs
            episodeKey == playingEpisodeKey -> player.currentPosition
            else -> 0L
        }
        // Cleared during ads, so saveProgress skips them and the film that follows an ad does not
        // take over the ad's position.
        playingEpisodeKey = if (adVideoUrl != null) null else episodeKey
        player.setMediaItem(MediaItem.fromUri(url), startMs)
        player.prepare()
        player.playWhenReady = true
        // The initial seek is used once the film item is set, so later URL changes do not jump
        // back to it.
        if (adVideoUrl == null) model.clearInitialSeek()
    }

    // Saves only the film: trailers and periods with no film item in the player, such as ads or
    // the time before start, are skipped.
    fun saveProgress() {
        if (!isTrailer && playingEpisodeKey != null) {
            model.updateSavedPositionFromPlayer(token, player.currentPosition, player.duration)
        }
    }

    // Runs for the composable's lifetime and saves every 10 s, but only while the player is
    // actually playing.
    LaunchedEffect(Unit) {
        while (true) {
            delay(PROGRESS_SAVE_INTERVAL_MS)
            if (player.isPlaying) saveProgress()
        }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // A video ad played to its end counts as watched in full.
                if (playbackState == Player.STATE_ENDED && playingAd) {
                    // Reports the ad's full length in seconds as watched, with nothing skipped and
                    // completed 1.
                    model.onVideoAdComplete((player.duration / 1000L).toInt().coerceAtLeast(0), 0, 1)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // An ad that can't play is reported as skipped, so the film goes on.
                val failedAd = model.state.value.reklamaAd
                if (playingAd && failedAd != null) {
                    model.onVideoAdComplete(0, failedAd.skipAfterSec.coerceAtLeast(0), 0)
                } else {
                    model.setPlayerError(error.message)
                }
            }
        }
        player.addListener(listener)
        // Progress is saved before the player is released, while its position can still be read.
        onDispose {
            saveProgress()
            player.removeListener(listener)
            player.release()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The view is bound once to the shared player; ad and film are switched inside it.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx -> PlayerView(ctx).apply { this.player = player } }
        )

        if (ad != null && ad.isVastAdTag) {
            // adIndex counts from 1: with 3 ads in total and 2 left in the queue it shows 2.
            ImaVastTvAdOverlay(
                ad = ad,
                adIndex = state.reklamaInterstitialTotal - state.reklamaAdQueue.size + 1,
                adCount = state.reklamaInterstitialTotal,
                onComplete = { watchedSec, skippedSec, completed ->
                    model.onVideoAdComplete(watchedSec, skippedSec, completed)
                },
                onDismiss = { model.dismissVideoAd() },
            )
        } else if (ad != null) {
            // On skip, watched seconds come from the position and the rest of the skip window is
            // reported as skipped: 3400 ms with skipAfterSec 5 gives watched 3 and skipped 2.
            VideoAdControls(
                adIndex = state.reklamaInterstitialTotal - state.reklamaAdQueue.size + 1,
                adCount = state.reklamaInterstitialTotal,
                skipAfterSec = ad.skipAfterSec,
                adKey = ad.id,
                onSkip = {
                    val watchedSec = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
                    model.onVideoAdComplete(watchedSec, (ad.skipAfterSec - watchedSec).coerceAtLeast(0), 0)
                },
            )
        }

        // The spinner is hidden during ads so it does not cover them.
        if (state.isLoading && ad == null) {
            CircularProgressIndicator(color = palette.chipAccent, modifier = Modifier.align(Alignment.Center))
        }

        state.error?.let { error ->
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(error, color = Color.White, fontSize = 16.sp)
                // Retry asks the model to try the next translation.
                Button(onClick = { model.retryWithNextTranslation(token) }) { Text("Повторить") }
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Parameters are offered only for a non-trailer with loaded metadata and no ad on
            // screen.
            if (!isTrailer && state.meta != null && ad == null) {
                Button(onClick = { showParams = true }) { Text("Серия и озвучка") }
            }
            // Back saves progress before leaving.
            IconButton(
                onClick = {
                    saveProgress()
                    onBack()
                },
                content = ComposableSingletonsPlayerScreenKt.lambda1139152764
            )
        }
    }

    val meta = state.meta
    if (showParams && meta != null) {
        // Quality names of the current stream, empty when there is no stream.
        val qualities = state.stream?.qualities.orEmpty().map { it.name }
        // Translations visible for the current episode, given the recorded failed and allowed
        // translation ids; if the current one is not among them, the picker starts at index 0.
        val translations = visibleTranslationsForEpisode(
            meta,
            state.season,
            state.episode,
            state.failedTranslationIdsByEpisodeKey,
            state.allowedTranslationIdsByEpisodeKey
        )
        // Seasons and episodes, only for a series, run from 1 to the route's maximum.
        SelectWatchParametersDialog(
            quality = qualities,
            seasonCount = if (isSerial) maxSeasons else 0,
            episodeCount = if (isSerial) maxEpisode else 0,
            translator = translations.map { it.label },
            season = state.season,
            episode = state.episode,
            translatorIndex = translations.indexOfFirst { it.id == state.translationId }.coerceAtLeast(0),
            navigateToPlayerScreen = { qualityIndex, season, episode, translatorIndex ->
                showParams = false
                qualities.getOrNull(qualityIndex)?.let { model.selectQuality(it) }
                val translationId = translations.getOrNull(translatorIndex)?.id
                if (translationId != null && translationId != model.state.value.translationId) {
                    // The translation is switched only when it differs from the current one; an
                    // out-of-range index yields null and changes nothing.
                    model.selectTranslation(token, translationId)
                }
                if (season != model.state.value.season || episode != model.state.value.episode) {
                    // Season and episode are reloaded only if either of them changed.
                    model.selectSeasonEpisode(token, season, episode)
                }
            },
            onDismissRequest = { showParams = false }
        )
    }
}

/** Counter and skip control over a video ad that plays in the film's player. */
@Composable
private fun VideoAdControls(
    adIndex: Int,
    adCount: Int,
    skipAfterSec: Int,
    adKey: Int,
    onSkip: () -> Unit,
) {
    // The countdown restarts for each new ad key or index; a negative skipAfterSec starts it at 0,
    // so the skip button shows at once.
    var skipLeft by remember(adKey, adIndex) { mutableIntStateOf(skipAfterSec.coerceAtLeast(0)) }
    LaunchedEffect(adKey, adIndex) {
        // Ticks once a second until 0; with skipAfterSec 5 the button appears after about 5 s.
        while (skipLeft > 0) {
            delay(1000L)
            skipLeft--
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // The counter is hidden when adCount is 0 or less.
        if (adCount > 0) {
            Text(
                text = "Реклама $adIndex/$adCount",
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(28.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
        Box(modifier = Modifier.align(Alignment.BottomEnd).padding(32.dp)) {
            if (skipLeft <= 0) {
                Button(onClick = onSkip) { Text("Пропустить рекламу") }
            } else {
                Text(
                    text = "Пропустить через $skipLeft сек",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 16.sp,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                )
            }
        }
    }
}
