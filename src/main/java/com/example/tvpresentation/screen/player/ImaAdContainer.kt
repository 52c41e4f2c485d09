/*
 * Plays one VAST pre-roll slot in its own ExoPlayer and reports the outcome through onAdsFinished
 * as watched seconds, skipped seconds and a completed flag. The constructor builds an IMA ads
 * loader whose event and error listeners drive the flow. It attaches the loader to a player whose
 * media item carries the VAST tag as its ads configuration, starts playback and arms a 10 s
 * no-fill timer. Every finishing path goes through the released flag, so the callback fires at
 * most once and playback is torn down before it runs. Main-thread handler runnables provide the
 * no-fill timeout and the delayed finish of empty slots.
 */
package com.example.tvpresentation.screen.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdEvent

@OptIn(UnstableApi::class)
internal class ImaAdContainer(
    context: Context,
    private val vastTagUrl: String,
    private val skipAfterSec: Int,
    private val onAdsFinished: (watchedSec: Int, totalSkippedSec: Int, completed: Int) -> Unit,
    /** Whether the player view shows its own controller. */
    useController: Boolean
) : FrameLayout(context) {
    private val playerView = PlayerView(context).apply {
        this.useController = useController
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
    private val adsLoader: ImaAdsLoader
    private lateinit var player: ExoPlayer
    /**
     * Set once the slot's result has been reported; the public methods, listeners and runnables
     * check it first so nothing is reported twice.
     */
    private var released = false
    /**
     * Becomes true on the IMA STARTED event; it decides whether an error or an early completion is
     * treated as an empty slot, and it stops the no-fill timer from reporting a skip.
     */
    private var linearCreativeStarted = false
    /**
     * Creation time, used as the reference for the 3 s minimum before an empty slot finishes.
     */
    private val slotStartMs = SystemClock.elapsedRealtime()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var ghostFinishRunnable: Runnable? = null
    private var noFillTimeoutRunnable: Runnable? = null

    private fun cancelGhostFinish() {
        ghostFinishRunnable?.let { mainHandler.removeCallbacks(it) }
        ghostFinishRunnable = null
    }

    private fun cancelNoFillTimeout() {
        noFillTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        noFillTimeoutRunnable = null
    }

    /**
     * Single reporting path: it returns if the slot was already reported, cancels both timers,
     * marks the slot released, tears playback down and only then calls onAdsFinished.
     */
    private fun finishWith(watchedSec: Int, skippedSec: Int, completed: Int) {
        if (released) return
        cancelGhostFinish()
        cancelNoFillTimeout()
        released = true
        releasePlaybackQuietly()
        onAdsFinished(watchedSec, skippedSec, completed)
    }

    private fun scheduleNoFillTimeout() {
        cancelNoFillTimeout()
        // If no linear creative has started 10 s after arming, the slot is reported as fully
        // skipped: watched 0, skipped skipAfterSec clamped at 0 (-2 becomes 0), completed 0.
        val ms = 10000L
        noFillTimeoutRunnable = Runnable {
            noFillTimeoutRunnable = null
            // Re-checked when the runnable fires, because the slot may have finished or a creative
            // may have started after it was posted.
            if (released || linearCreativeStarted) return@Runnable
            Log.w("ImaVastAd", "No-fill timeout (${ms}ms) — skipping slot")
            finishWith(0, skipAfterSec.coerceAtLeast(0), 0)
        }
        mainHandler.postDelayed(noFillTimeoutRunnable!!, ms)
    }

    private fun scheduleGhostSlotComplete() {
        if (released) return
        cancelGhostFinish()
        // The delay tops the slot up to 3 s from creation: 1200 ms elapsed gives an 1800 ms wait,
        // while 5000 ms elapsed gives 0 and the finish runs at once.
        val elapsed = (SystemClock.elapsedRealtime() - slotStartMs).coerceAtLeast(0L)
        val delayMs = (3000L - elapsed).coerceAtLeast(0L)
        ghostFinishRunnable = Runnable {
            ghostFinishRunnable = null
            if (released) return@Runnable
            // Watched seconds are the player position truncated: 3400 ms gives 3, and with
            // skipAfterSec 5 the skipped part is 2.
            val playedSec = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
            val totalSkipped = (skipAfterSec - playedSec).coerceAtLeast(0)
            finishWith(playedSec, totalSkipped, 0)
        }
        mainHandler.postDelayed(ghostFinishRunnable!!, delayMs)
    }

    /**
     * Each step is wrapped on its own so that one failing release does not stop the others; the
     * loader is detached from the player before both are released.
     */
    private fun releasePlaybackQuietly() {
        cancelGhostFinish()
        cancelNoFillTimeout()
        runCatching { adsLoader.setPlayer(null) }
        runCatching { adsLoader.release() }
        runCatching { player.release() }
    }

    /** If the user closes the player while the ad slot is still active, report the slot as skipped. */
    fun abandonIfNeeded() {
        if (released) return
        cancelGhostFinish()
        finishWith(0, skipAfterSec.coerceAtLeast(0), 0)
    }

    /**
     * User-driven skip: it ends a playing ad by seeking to its end, then reports the seconds
     * watched so far and the rest of the skip window as skipped, never as completed.
     */
    fun userSkip() {
        if (released) return
        if (::player.isInitialized && player.isPlayingAd) {
            runCatching { player.seekTo(player.duration) }
        }
        cancelGhostFinish()
        // Marked released before the position is read and playback is torn down, so ad events or
        // timers arriving meanwhile return early instead of reporting again.
        released = true
        val playedSec = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
        val totalSkipped = (skipAfterSec - playedSec).coerceAtLeast(0)
        releasePlaybackQuietly()
        onAdsFinished(playedSec, totalSkipped, 0)
    }

    init {
        addView(playerView)

        // Built on the application context; its two listeners are the slot's state machine.
        adsLoader = ImaAdsLoader.Builder(context.applicationContext)
            .setAdEventListener { adEvent ->
                if (released) return@setAdEventListener
                when (adEvent.type) {
                    // STARTED means a linear creative is playing, so the no-fill timer is no
                    // longer needed.
                    AdEvent.AdEventType.STARTED -> {
                        linearCreativeStarted = true
                        cancelNoFillTimeout()
                    }
                    AdEvent.AdEventType.SKIPPED -> {
                        val playedSec = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
                        val totalSkipped = (skipAfterSec - playedSec).coerceAtLeast(0)
                        finishWith(playedSec, totalSkipped, 0)
                    }
                    // When all ads are done, the slot counts as empty if no creative started and
                    // nothing played; otherwise it is reported with nothing skipped.
                    AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                        val playedSec = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
                        if (!linearCreativeStarted && playedSec == 0) {
                            // Completed without any linear creative playing: treat as an empty slot and finish after a delay.
                            scheduleGhostSlotComplete()
                        } else {
                            val completed = if (!linearCreativeStarted && playedSec < 1) 0 else 1
                            finishWith(playedSec, 0, completed)
                        }
                    }
                    else -> Unit
                }
            }
            .setAdErrorListener { adErrorEvent ->
                if (released) return@setAdErrorListener
                // Reading the error is wrapped so that logging cannot throw; the message, code and
                // type may each be null.
                val error = runCatching { adErrorEvent.error }.getOrNull()
                val msg = error?.message
                val code = error?.errorCode
                val type = error?.errorType
                Log.e("ImaVastAd", "AdError: $msg code=$code type=$type", error)
                // An error before any creative played takes the empty-slot route with its 3 s
                // minimum; an error during an ad reports the whole skip window as skipped.
                if (!linearCreativeStarted) {
                    scheduleGhostSlotComplete()
                } else {
                    finishWith(0, skipAfterSec.coerceAtLeast(0), 0)
                }
            }
            .build()

        val dataSourceFactory = DefaultDataSource.Factory(context)
        // Local ad insertion lets the player request and play the VAST ads, with playerView
        // serving as the ad view provider.
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            .setLocalAdInsertionComponents({ adsLoader }, playerView)

        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        playerView.player = player
        // The loader is given the player before prepare, so it can insert the ads for this item.
        adsLoader.setPlayer(player)

        // The content URI is fixed; the ads configuration built from vastTagUrl is what makes the
        // loader request the pre-roll.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse("https://cdn.example/uploads/placeholder_ima.mp4"))
            .setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(Uri.parse(vastTagUrl)).build()
            )
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true
        // The no-fill timer starts only after playback has been requested.
        scheduleNoFillTimeout()
    }

    /**
     * True while the slot is unreported and either a creative has started or the player is on an
     * ad with play requested and is ready or buffering; false once released or before the player
     * exists.
     */
    fun adSlotActiveForUi(): Boolean =
        !released && ::player.isInitialized && (linearCreativeStarted || (player.isPlayingAd && player.playWhenReady &&
            (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING)))
}
