/*
 * Plays one VAST ad slot through Media3's IMA ads loader inside a FrameLayout, and reports a
 * single result through onAdsFinished: seconds watched, seconds of skip wait left, and an
 * impression flag of 0 or 1. The init block adds a PlayerView and builds an ExoPlayer whose media
 * source factory inserts ads from adsLoader. It then loads a media item that carries the tag as
 * its ads configuration and starts a ten-second no-fill timer. IMA events, IMA errors, the two
 * runnables posted on mainHandler, abandonIfNeeded and userSkip each end the slot. Each of them
 * checks the released flag before calling onAdsFinished, so the callback runs at most once.
 */
package com.example.phonepresentation.screen.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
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
    private val onAdsFinished: (watchedSec: Int, skippedSec: Int, impress: Int) -> Unit,
    useController: Boolean
) : FrameLayout(context) {

    /**
     * Slot start on the monotonic clock; scheduleGhostSlotComplete measures from it to keep an
     * empty slot on screen for at least three seconds.
     */
    private val slotStartMs = SystemClock.elapsedRealtime()
    /**
     * Set once the slot has ended; every listener, runnable and public entry returns early when it
     * is true.
     */
    private var released = false
    /**
     * Set when IMA reports STARTED; separates a slot that really showed a creative from one that
     * errored or completed with nothing.
     */
    private var linearCreativeStarted = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pending runnables are kept so they can be removed from mainHandler before they fire.
     */
    private var ghostFinishRunnable: Runnable? = null
    private var noFillTimeoutRunnable: Runnable? = null

    private val playerView = PlayerView(context).apply {
        this.useController = useController
    }
    /**
     * Built before player exists, but the listeners only read player once events arrive, after
     * init has assigned it.
     */
    private val adsLoader = ImaAdsLoader.Builder(context.applicationContext)
        .setAdEventListener { event ->
            if (released) return@setAdEventListener
            when (event.type) {
                AdEvent.AdEventType.STARTED -> {
                    linearCreativeStarted = true
                    cancelNoFillTimeout()
                }

                AdEvent.AdEventType.SKIPPED -> {
                    // Example: a skip at 3.7 s with skipAfterSec 5 gives watched 3 and rem 2, with
                    // no impression.
                    val watched = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
                    val rem = (skipAfterSec - watched).coerceAtLeast(0)
                    finishWith(watched, rem, impress = 0)
                }

                AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                    val watched = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
                    // Completion with no started creative and position 0 means the tag filled
                    // nothing, so the slot is held for the minimum display time instead of ending
                    // at once.
                    if (!linearCreativeStarted && watched == 0) {
                        scheduleGhostSlotComplete()
                        return@setAdEventListener
                    }
                    // Reaching this line means either a creative started or at least one second
                    // played.
                    val impress = if (!linearCreativeStarted && watched < 1) 0 else 1
                    finishWith(watched, skippedSec = 0, impress = impress)
                }

                else -> Unit
            }
        }
        .setAdErrorListener {
            // An error before any creative started is handled like an empty slot; after a start it
            // reports zero watched and the full skip wait.
            if (released) return@setAdErrorListener
            if (!linearCreativeStarted) {
                scheduleGhostSlotComplete()
            } else {
                finishWith(0, skipAfterSec.coerceAtLeast(0), 0)
            }
        }
        .build()

    /**
     * Local ad insertion uses adsLoader for this player and playerView as the overlay host, so the
     * ads play inside the same ExoPlayer.
     */
    private val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context))
        .setLocalAdInsertionComponents({ adsLoader }, playerView)

    private lateinit var player: ExoPlayer

    init {
        addView(
            playerView,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The player is attached to the view and to adsLoader before setMediaItem and prepare,
        // because the IMA loader needs its player set before preparation.
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        playerView.player = player
        adsLoader.setPlayer(player)

        // The URI set here is the content that plays after the ads; the tag from vastTagUrl goes
        // only into AdsConfiguration.
        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse("https://cdn.example/uploads/placeholder_ima.mp4"))
            .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(vastTagUrl)).build())
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true
        scheduleNoFillTimeout()
    }

    private fun cancelGhostFinish() {
        ghostFinishRunnable?.let { mainHandler.removeCallbacks(it) }
        ghostFinishRunnable = null
    }

    private fun cancelNoFillTimeout() {
        noFillTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        noFillTimeoutRunnable = null
    }

    /**
     * Common exit: released is set before playback is released, so events raised during release
     * hit the early returns; the callback runs last.
     */
    private fun finishWith(
        durationSec: Int,
        skippedSec: Int,
        impress: Int
    ) {
        if (released) return
        cancelGhostFinish()
        cancelNoFillTimeout()
        released = true
        releasePlaybackQuietly()
        onAdsFinished(durationSec, skippedSec, impress)
    }

    /**
     * After ten seconds with no started creative, reports zero watched, the full skip wait, and no
     * impression.
     */
    private fun scheduleNoFillTimeout() {
        cancelNoFillTimeout()
        val r = Runnable {
            noFillTimeoutRunnable = null
            if (released || linearCreativeStarted) return@Runnable
            Log.w("ImaVastAd", "No-fill timeout (10000ms) — skipping slot")
            finishWith(0, skipAfterSec.coerceAtLeast(0), impress = 0)
        }
        noFillTimeoutRunnable = r
        mainHandler.postDelayed(r, 10_000L)
    }

    /**
     * Example: an empty result 1200 ms after slot start waits a further 1800 ms; one at 4000 ms
     * finishes with no delay.
     */
    private fun scheduleGhostSlotComplete() {
        if (released) return
        cancelGhostFinish()
        val elapsed = (SystemClock.elapsedRealtime() - slotStartMs).coerceAtLeast(0L)
        val minDisplayMs = 3_000L
        val delay = (minDisplayMs - elapsed).coerceAtLeast(0L)
        val r = Runnable {
            ghostFinishRunnable = null
            if (released) return@Runnable
            val watched = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
            finishWith(watched, (skipAfterSec - watched).coerceAtLeast(0), impress = 0)
        }
        ghostFinishRunnable = r
        mainHandler.postDelayed(r, delay)
    }

    /**
     * Each step has its own try, so a failing release of the loader still lets the player be
     * released.
     */
    private fun releasePlaybackQuietly() {
        cancelGhostFinish()
        cancelNoFillTimeout()
        try {
            adsLoader.setPlayer(null)
        } catch (_: Exception) {
        }
        try {
            adsLoader.release()
        } catch (_: Exception) {
        }
        try {
            if (::player.isInitialized) {
                player.release()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * For a caller leaving early: ends the slot with zero watched, the full skip wait, and no
     * impression.
     */
    fun abandonIfNeeded() {
        if (released) return
        cancelGhostFinish()
        finishWith(0, skipAfterSec.coerceAtLeast(0), impress = 0)
    }

    /**
     * Sets released itself rather than going through finishWith, then reads the position, releases
     * playback, and reports with no impression.
     */
    fun userSkip() {
        if (released) return
        if (::player.isInitialized && player.isPlayingAd) {
            try {
                player.seekTo(player.duration)
            } catch (_: Exception) {
            }
        }
        cancelGhostFinish()
        released = true
        val watched = (player.currentPosition / 1000L).toInt().coerceAtLeast(0)
        val skipRem = (skipAfterSec - watched).coerceAtLeast(0)
        releasePlaybackQuietly()
        onAdsFinished(watched, skipRem, 0)
    }

    /** True while a linear creative has started, or an ad is playing, ready or buffering. */
    fun adSlotActiveForUi(): Boolean {
        if (released || !::player.isInitialized) return false
        // A started creative keeps the slot active even when the player state alone would not.
        if (linearCreativeStarted) return true
        if (!player.isPlayingAd) return false
        if (!player.playWhenReady) return false
        return when (player.playbackState) {
            Player.STATE_BUFFERING, Player.STATE_READY -> true
            else -> false
        }
    }
}
