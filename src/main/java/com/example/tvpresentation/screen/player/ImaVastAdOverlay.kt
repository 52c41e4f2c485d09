/*
 * Shows one ad full screen by hosting an ImaAdContainer Android view, and lays a position counter,
 * a skip chip or button and a fixed label over it. All per-ad state is remembered under the keys
 * videoUrl, ad.id and adIndex, so each new ad starts from fresh state. The factory stores the new
 * container in containerRef, and that change restarts the LaunchedEffect. The effect waits a
 * bounded time for the ad slot to become active, then sets adStarted and counts skipLeft down once
 * a second. Completion from the container callback and from the skip click both goes through
 * fireComplete, so at most one report is made per ad.
 */
package com.example.tvpresentation.screen.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.domain.model.ReklamaAd
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * Longest wait for the ad slot to become active before the skip countdown starts anyway.
 */
private const val MAX_WAIT_AD_START_BEFORE_SKIP_TIMER_MS = 12_000L

private const val MS_PER_SEC = 1000L

private const val MIN_VAST_SLOT_HOLD_MS = 3_000L

private const val VAST_NO_FILL_TIMEOUT_MS = 10_000L

private const val IMA_CONTENT_PLACEHOLDER_URI =
    "https://media.example/uploads/placeholder_ima.mp4"

private val PlayerEliteAccentTvLocal = Color(0xFF00D4AA)
private val PlayerEliteChipBgTvLocal = Color(0xFF252532)

/**
 * TV ad overlay driven by the Google IMA SDK.
 * [ReklamaAd.videoUrl] is passed as the ad tag.
 */
@Composable
fun ImaVastTvAdOverlay(
    ad: ReklamaAd,
    adIndex: Int,
    adCount: Int,
    onComplete: (watchedSec: Int, skippedSec: Int, completed: Int) -> Unit,
    onDismiss: () -> Unit,
    muted: Boolean = false,
) {
    // An ad without a URL returns before anything is composed, so no container is created and
    // neither callback is invoked.
    val videoUrl = ad.videoUrl ?: return

    // These keys match the key() block below, so the view and its completion flag, container slot,
    // countdown and started flag are renewed together when the ad changes.
    val completeFired = remember(videoUrl, ad.id, adIndex) { AtomicBoolean(false) }
    val containerRef = remember(videoUrl, ad.id, adIndex) { mutableStateOf<ImaAdContainer?>(null) }
    // Initialize from server-provided skip_after_sec so the UI is correct from frame 0.
    val skipLeft = remember(videoUrl, ad.id, adIndex) { mutableIntStateOf(ad.skipAfterSec) }
    val adStarted = remember(videoUrl, ad.id, adIndex) { mutableStateOf(false) }

    // Reports completion at most once per ad.
    fun fireComplete(watchedSec: Int, skippedSec: Int, completed: Int) {
        // Only the first caller flips the flag and reaches onComplete. Any later call is dropped,
        // whether it comes from the container callback or from the skip click.
        if (completeFired.compareAndSet(false, true)) {
            onComplete(watchedSec, skippedSec, completed)
        }
    }

    // A negative skipAfterSec is treated as 0, which enables skip as soon as the ad starts. With
    // skipAfterSec 5, skipEnabled stays false until skipLeft has dropped from 5 to 0.
    val skipAt = ad.skipAfterSec.coerceAtLeast(0)
    val skipEnabled = skipAt == 0 || skipLeft.intValue <= 0
    // The first run sees a null containerRef and returns at once. The effect runs again when the
    // factory assigns the container.
    LaunchedEffect(adIndex, containerRef.value) {
        val c = containerRef.value ?: return@LaunchedEffect
        // Wait until the ad slot is active (bounded), then run the countdown.
        var waited = 0
        // Polls every 50 ms, up to 240 polls for the 12,000 ms cap. After the cap it marks the ad
        // as started anyway, so the countdown cannot hang on a slot that never activates.
        while (!c.adSlotActiveForUi() && waited < MAX_WAIT_AD_START_BEFORE_SKIP_TIMER_MS) {
            delay(50)
            waited += 50
        }
        adStarted.value = true
        // For skipAfterSec 5, the label shows 5, 4, 3, 2 and 1 at one-second steps, then skipLeft
        // reaches 0 and the skip button replaces it. A negative initial value skips the loop
        // entirely. Leaving composition cancels the effect and stops the countdown.
        while (skipLeft.intValue > 0) {
            delay(MS_PER_SEC)
            skipLeft.intValue--
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // A key change forces a new AndroidView, so the factory builds a fresh container while
        // onRelease calls abandonIfNeeded on the old one.
        key(videoUrl, ad.id, adIndex) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    ImaAdContainer(
                        ctx,
                        videoUrl,
                        ad.skipAfterSec,
                        { watchedSec, skippedSec, completed -> fireComplete(watchedSec, skippedSec, completed) },
                        muted,
                    ).also { containerRef.value = it }
                },
                onRelease = { view -> view.abandonIfNeeded() },
            )
        }

        // The counter is hidden when adCount is 0 or less. adIndex is printed exactly as passed,
        // so its numbering base is the caller's.
        if (adCount > 0) {
            Text(
                text = "Реклама $adIndex/$adCount",
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 16.sp,
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(28.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }

        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(32.dp),
        ) {
            // For VAST ad tags this corner never offers a skip action. The preparing chip shows
            // only until adStarted is set, and after that the corner stays empty.
            if (ad.isVastAdTag) {
                // VAST: informational label only until the ad starts, no skip CTA.
                if (!adStarted.value) {
                    Row(
                        modifier =
                            Modifier
                                .background(PlayerEliteChipBgTvLocal, RoundedCornerShape(8.dp))
                                .border(1.dp, PlayerEliteAccentTvLocal.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = "Подготовка рекламы...",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 16.sp,
                        )
                    }
                }
            } else if (skipEnabled && adStarted.value) {
                // Appears only when the countdown has finished and the ad has been marked started.
                // With skipAt 0 it appears as soon as adStarted becomes true.
                Row(
                    modifier =
                        Modifier
                            .background(PlayerEliteAccentTvLocal, RoundedCornerShape(8.dp))
                            .clickable {
                                // The container is told to skip before completion is reported. A
                                // skip reports watchedSec 0, skippedSec = skipAt and completed 0,
                                // unless the container has already reported completion.
                                containerRef.value?.userSkip()
                                if (!completeFired.get()) {
                                    fireComplete(0, skipAt, 0)
                                }
                            }
                            .focusable()
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "Пропустить рекламу",
                        color = Color.White,
                        fontSize = 16.sp,
                    )
                }
            } else {
                // This branch covers non-VAST ads whose skip is not yet available: a preparing
                // text before the start and the remaining seconds after it.
                val label =
                    if (!adStarted.value) {
                        "Подготовка рекламы..."
                    } else {
                        "Пропустить через ${skipLeft.intValue} сек"
                    }
                Row(
                    modifier =
                        Modifier
                            .background(PlayerEliteChipBgTvLocal, RoundedCornerShape(8.dp))
                            .border(1.dp, PlayerEliteAccentTvLocal.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = label,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 16.sp,
                    )
                }
            }
        }

        // "Реклама" label — bottom-left, always visible
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(32.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            // Drawn in every state and for every ad type, independent of adStarted and of the skip
            // countdown.
            Text(
                text = "Реклама",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
            )
        }
    }
}
