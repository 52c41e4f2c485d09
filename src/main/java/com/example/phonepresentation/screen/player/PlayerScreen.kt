/*
 * Shows a player screen in Compose: backend ads play first through ImaVastVideoAdOverlay, then a
 * trailer plays in a native ExoPlayer or the film plays in a WebView. State for ads, stream URL,
 * error and film progress lives in remembered values. A when block chooses what to show from this
 * state, in a fixed order: ads, error, loading spinner, trailer, film. Once the film branch
 * composes, filmStarted turns on two loops. One reads the web player's position and saves it every
 * ten seconds. The other polls a watch room, when there is one, and replays other members' play or
 * pause by tapping the WebView. A final save runs on the application scope when the screen leaves.
 */
package com.example.phonepresentation.screen.player

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.model.ReklamaAd
import com.example.domain.model.ResultModel
import com.example.domain.usecase.FireTrackingUrlsUseCase
import com.example.domain.usecase.GetPlayerStreamUseCase
import com.example.domain.usecase.GetReklamaForPlayerUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.GetWatchRoomStatusUseCase
import com.example.domain.usecase.SaveWatchProgressUseCase
import com.example.domain.usecase.SendPlaybackToggleUseCase
import com.example.domain.usecase.SendReklamaStatsUseCase
import com.example.phonepresentation.PipHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.core.qualifier.named

object PlayerScreen {
    const val PLAYER_TOKEN = "playerToken"
    const val IS_TRAILER = "isTrailer"
    const val SAVED_POSITION_MS = "savedPositionMs"
}

internal val PlayerEliteBgDark = Color(0xFF111118)
internal val PlayerEliteAccent = Color(0xFF00D4AA)

/**
 * Time between position reads and saves while the film plays.
 */
private const val PROGRESS_SAVE_INTERVAL_MS = 10_000L
/**
 * Time between watch-room status polls.
 */
private const val ROOM_POLL_INTERVAL_MS = 2_000L

/** Reads the web player's position and duration, in seconds, as a JSON array. */
private const val READ_POSITION_JS =
    "(function(){var v=document.querySelector('video');return v?[v.currentTime,v.duration||0]:[-1,0];})()"

/**
 * Walks the ContextWrapper chain down to an Activity, or returns null when the chain ends without
 * one.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Плеер: реклама от бэкенда перед фильмом, затем фильм в WebView с сохранённой позиции
 * (трейлер — в ExoPlayer). В комнате совместного просмотра play/pause синхронизируются.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PlayerScreen(
    playerToken: String?,
    savedPositionMs: Long,
    isTrailer: Boolean,
    roomCode: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Outlives this composable; used for work that must finish after the screen leaves, such as ad
    // stats and the final progress save.
    val appScope: CoroutineScope = koinInject(qualifier = named("AppScope"))
    val getReklamaForPlayerUseCase: GetReklamaForPlayerUseCase = koinInject()
    val sendReklamaStatsUseCase: SendReklamaStatsUseCase = koinInject()
    val fireTrackingUrlsUseCase: FireTrackingUrlsUseCase = koinInject()
    val getPlayerStreamUseCase: GetPlayerStreamUseCase = koinInject()
    val saveWatchProgressUseCase: SaveWatchProgressUseCase = koinInject()
    val getWatchProgressUseCase: GetWatchProgressUseCase = koinInject()
    val sendPlaybackToggleUseCase: SendPlaybackToggleUseCase = koinInject()
    val getWatchRoomStatusUseCase: GetWatchRoomStatusUseCase = koinInject()
    val localStorage: LocalStorageRepository = koinInject()
    // Read once per composition lifetime; 0 stands for no cached user in the room comparisons
    // below.
    val userId = remember { localStorage.getCachedUserId() ?: 0L }
    // The room is for the film only; a trailer plays on its own.
    val watchRoomCode = roomCode?.takeIf { !isTrailer && it.isNotBlank() }

    // Marks the player as visible to PipHelper while this screen is in composition.
    DisposableEffect(Unit) {
        PipHelper.isPlayerVisible = true
        PlayerVisibilityOnDispose()
    }
    val activity = remember(context) { context.findActivity() }
    if (activity != null) {
        // Keyed on the activity, so fullscreen is applied again if a different activity hosts the
        // screen.
        DisposableEffect(activity) {
            applyFullscreen(activity, true)
            FullscreenOnDispose(activity)
        }
    }

    // Ads come before the film, never before a trailer.
    var ads by remember { mutableStateOf(if (isTrailer) emptyList<ReklamaAd>() else null) }
    var adIndex by remember { mutableIntStateOf(0) }
    // Ads without a video URL are dropped; cancellation is rethrown so that leaving the screen
    // stops the load instead of storing an empty list.
    LaunchedEffect(Unit) {
        if (ads != null) return@LaunchedEffect
        ads = try {
            getReklamaForPlayerUseCase().data.orEmpty().filter { !it.videoUrl.isNullOrBlank() }
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            emptyList()
        }
    }

    var streamUrl by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Restarts for a new token or mode and takes the first listed quality; a success without one
    // is shown as an error.
    LaunchedEffect(playerToken, isTrailer) {
        val token = playerToken ?: run {
            error = "Видео недоступно."
            return@LaunchedEffect
        }
        getPlayerStreamUseCase(token, isTrailer = isTrailer).collect { result ->
            when (result.status) {
                ResultModel.Status.SUCCESS -> {
                    streamUrl = result.data?.qualities?.firstOrNull()?.url
                    if (streamUrl == null) error = "Видео недоступно."
                }
                ResultModel.Status.FAILURE, ResultModel.Status.ERROR ->
                    error = result.message ?: "Не удалось загрузить видео."
                else -> Unit
            }
        }
    }

    val currentAds = ads
    // Example: with two ads, adIndex 2 makes this true; an empty list is done at once, and a null
    // list never is.
    val adsDone = currentAds != null && adIndex >= currentAds.size
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Highest room playback sequence already handled; the poll loop and the sync buttons share it.
    val lastAppliedPlaybackSeq = remember { mutableIntStateOf(0) }
    var positionMs by remember { mutableLongStateOf(savedPositionMs) }
    // The stored total stands until the web player tells one, so a save never writes it over with 0.
    var durationMs by remember { mutableLongStateOf(playerToken?.let { getWatchProgressUseCase(it) }?.totalDurationMs ?: 0L) }
    var filmStarted by remember { mutableStateOf(false) }

    // Position and duration are copied before launching, so the save writes the values of this
    // moment. The caller picks the scope: scope for periodic saves, appScope for the save on
    // leaving.
    fun saveProgress(into: CoroutineScope) {
        val token = playerToken ?: return
        val position = positionMs
        val duration = durationMs
        into.launch {
            try {
                saveWatchProgressUseCase(token, 1, 1, position, false, totalDurationMs = duration)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
            }
        }
    }

    // Trailer: native player. The film has none, so this is null then.
    val exoPlayer = remember { if (isTrailer) ExoPlayer.Builder(context).build() else null }
    // Releases the trailer player when the screen leaves; for the film, exoPlayer is null.
    DisposableEffect(exoPlayer) { ExoPlayerReleaseOnDispose(exoPlayer) }
    // Runs again once streamUrl arrives; before that it returns at once.
    LaunchedEffect(exoPlayer, streamUrl) {
        val url = streamUrl ?: return@LaunchedEffect
        exoPlayer?.apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }

    // Film: position read from the web player every few seconds and saved; once more on leaving.
    LaunchedEffect(filmStarted) {
        if (!filmStarted) return@LaunchedEffect
        // The delay comes first, so the first read happens ten seconds after the film starts.
        // Example: a result of [125.4,5400] sets positionMs 125400 and durationMs 5400000. A
        // result of [-1,0] means no video element yet and is skipped. A duration of 0 leaves the
        // stored total in place.
        while (isActive) {
            delay(PROGRESS_SAVE_INTERVAL_MS)
            webViewRef.value?.evaluateJavascript(READ_POSITION_JS) { value ->
                val parts = value?.trim('[', ']')?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
                val seconds = parts?.getOrNull(0) ?: return@evaluateJavascript
                if (seconds < 0) return@evaluateJavascript
                positionMs = (seconds * 1000).toLong()
                parts.getOrNull(1)?.takeIf { it > 0 }?.let { durationMs = (it * 1000).toLong() }
                saveProgress(scope)
            }
        }
    }
    DisposableEffect(Unit) {
        // filmStarted is read when the screen leaves, not when the effect started, so a film that
        // began later still gets its final save.
        onDispose { if (filmStarted) saveProgress(appScope) }
    }

    // Room: toggles by other members are applied here by tapping the web player.
    LaunchedEffect(watchRoomCode, filmStarted) {
        val code = watchRoomCode ?: return@LaunchedEffect
        if (!filmStarted) return@LaunchedEffect
        var firstPoll = true
        while (isActive) {
            try {
                val update = getWatchRoomStatusUseCase(code, userId, Int.MAX_VALUE)
                if (update.playbackSeq > lastAppliedPlaybackSeq.intValue) {
                    lastAppliedPlaybackSeq.intValue = update.playbackSeq
                    if (!firstPoll && update.playbackUserId != userId) {
                        when (update.playbackAction) {
                            "play" -> webViewRef.value?.simulateTapAtCenter()
                            "pause" -> webViewRef.value?.simulateTapAtCenterThenControlBar()
                        }
                    }
                }
                firstPoll = false
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
            }
            delay(ROOM_POLL_INTERVAL_MS)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        val url = streamUrl
        // Branch order sets priority: ads always show first. An error shows only after the ads,
        // and the spinner waits until both the URL and the ad list exist.
        when {
            currentAds != null && !adsDone -> {
                val ad = currentAds[adIndex]
                // Sends the impression once for each ad shown; a failed send is ignored.
                LaunchedEffect(ad.id, adIndex) {
                    if (ad.impressionUrls.isNotEmpty()) {
                        try { fireTrackingUrlsUseCase(ad.impressionUrls) } catch (_: Exception) {}
                    }
                }
                // current is one-based for display; both callbacks below move to the next ad, and
                // that ends the ad branch after the last one.
                ImaVastVideoAdOverlay(
                    ad = ad,
                    current = adIndex + 1,
                    total = currentAds.size,
                    onComplete = { watchedSec, skippedSec, completed ->
                        appScope.launch {
                            try {
                                sendReklamaStatsUseCase(ad.id, "view", watchedSec, skippedSec, completed)
                            } catch (_: Exception) {}
                        }
                        adIndex += 1
                    },
                    onDismiss = { adIndex += 1 },
                    onClick = {
                        appScope.launch {
                            try { sendReklamaStatsUseCase(ad.id, "click") } catch (_: Exception) {}
                        }
                    },
                    autoStart = true,
                )
            }
            error != null -> Text(
                error ?: "",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center).padding(24.dp)
            )
            url == null || currentAds == null -> CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = PlayerEliteAccent
            )
            exoPlayer != null -> AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx -> PlayerView(ctx).apply { player = exoPlayer } }
            )
            else -> {
                // Composing this branch starts the save and room loops that are keyed on
                // filmStarted.
                LaunchedEffect(Unit) { filmStarted = true }
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // Lets the web player start without a tap.
                            settings.mediaPlaybackRequiresUserGesture = false
                            webViewClient = WebViewClient()
                            setBackgroundColor(android.graphics.Color.BLACK)
                            // Resume point in whole seconds: 95500 ms becomes #t=95 on the URL; 0
                            // loads the plain URL.
                            val start = savedPositionMs / 1000L
                            loadUrl(if (start > 0L) "$url#t=$start" else url)
                            webViewRef.value = this
                        }
                    },
                    onRelease = { webView ->
                        webViewRef.value = null
                        webView.destroy()
                    }
                )
                // Taps on the picture go on to the web player, which shows its own controls.
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            detectTapGestures { offset -> scope.launch { tapWebViewAtOffset(webViewRef, offset) } }
                        }
                )
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                onClick = onBack,
                colors = ButtonDefaults.buttonColors(containerColor = PlayerEliteAccent)
            ) {
                Text(
                    text = "Назад",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = PlayerEliteBgDark,
                    fontSize = 16.sp
                )
            }
            // Sync buttons appear only in a room and only after the ads are done, when the film
            // WebView may exist.
            if (watchRoomCode != null && adsDone) {
                IconButton(onClick = {
                    scope.launch {
                        onPlaySync(webViewRef, sendPlaybackToggleUseCase, watchRoomCode, userId, lastAppliedPlaybackSeq)
                    }
                }) {
                    Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Play (синхронно)", tint = PlayerEliteAccent)
                }
                IconButton(onClick = {
                    scope.launch {
                        onPauseSync(webViewRef, sendPlaybackToggleUseCase, watchRoomCode, userId, lastAppliedPlaybackSeq)
                    }
                }) {
                    Icon(imageVector = Icons.Filled.Pause, contentDescription = "Pause (синхронно)", tint = PlayerEliteAccent)
                }
            }
        }
    }
}
