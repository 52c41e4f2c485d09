/*
 * Shows a full-screen video ad from a VAST tag in an ImaAdContainer view, with an "ad N/M" label
 * and either a preparing chip or a countdown skip button. Per-ad state is keyed on videoUrl, ad.id
 * and current, so moving to the next ad resets the countdown, the skip flag and the once-only
 * completion guard. The completion result reaches onComplete through finishRun, either from the
 * container's onAdsFinished or from the skip button, whichever comes first.
 */
package com.example.phonepresentation.screen.player

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.domain.model.ReklamaAd
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

private const val VAST_NO_FILL_TIMEOUT_MS = 10_000L

private const val MS_PER_SEC = 1_000L

private const val IMA_CONTENT_PLACEHOLDER_URI = "https://media.example/uploads/placeholder_ima.mp4"

private const val MIN_VAST_SLOT_HOLD_MS = 3_000L

/** Не блокировать обратный отсчёт «Пропустить», если IMA так и не перешла в активный слот. */
private const val MAX_WAIT_AD_START_BEFORE_SKIP_TIMER_MS = 12_000L

private val ImaAdSkipChipShape = RoundedCornerShape(12.dp)
private val ImaAdSkipChipModifier =
    Modifier
        .background(
            color = Color(0xFF252532),
            shape = ImaAdSkipChipShape,
        )
        .border(
            1.dp,
            Color(0xFF00D4AA).copy(alpha = 0.4f),
            ImaAdSkipChipShape,
        )

/**
 * Renders nothing and never calls onComplete when ad.videoUrl is null.
 */
@Composable
fun ImaVastVideoAdOverlay(
    ad: ReklamaAd,
    current: Int,
    total: Int,
    onComplete: (watchedSec: Int, skippedSec: Int, completed: Int) -> Unit,
    onDismiss: () -> Unit,
    onClick: (String) -> Unit = {},
    autoStart: Boolean = false,
) {
    val videoUrl = ad.videoUrl ?: return
    val context = LocalContext.current
    val completedRun = remember(videoUrl, ad.id, current) { AtomicBoolean(false) }
    val container = remember(videoUrl, ad.id, current) { mutableStateOf<ImaAdContainer?>(null) }
    val countdown = remember(videoUrl, ad.id, current) { mutableIntStateOf(ad.skipAfterSec) }
    val skipEnabled = remember(videoUrl, ad.id, current) { mutableStateOf(false) }

    // Guards onComplete with compareAndSet, so it fires at most once per ad even when the
    // container and the skip button both report.
    fun finishRun(
        watchedSec: Int,
        skippedSec: Int,
        completed: Int,
    ) {
        if (completedRun.compareAndSet(false, true)) {
            onComplete(watchedSec, skippedSec, completed)
        }
    }

    // Restarts when the container is created; the first run exits at once because container.value
    // is still null. It polls every 50 ms for an active ad slot, giving up after 12 000 ms (240
    // polls), then enables skip and counts down once per second. With skipAfterSec = 5, the
    // countdown reaches 0 about 5 s after the slot becomes active.
    LaunchedEffect(current, container.value) {
        val c = container.value ?: return@LaunchedEffect
        var waited = 0L
        while (!c.adSlotActiveForUi() && waited < MAX_WAIT_AD_START_BEFORE_SKIP_TIMER_MS) {
            delay(50)
            waited += 50
        }
        skipEnabled.value = true
        // If skipAfterSec is 0 or negative, this loop never runs and the skip button is enabled
        // from the start.
        while (countdown.intValue > 0) {
            delay(MS_PER_SEC)
            countdown.intValue -= 1
        }
    }

    var rootModifier: Modifier =
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    // A blank clickUrl counts as missing, so the surface is not made clickable.
    val clickTarget = ad.clickUrl?.takeIf { it.isNotBlank() }
    if (clickTarget != null) {
        rootModifier =
            rootModifier.clickable {
                // onClick is reported before the link is opened, so the click is recorded even
                // when no activity can handle the URI.
                onClick(clickTarget)
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(clickTarget))
                    )
                } catch (e: Exception) {
                    // Открыть ссылку нечем — игнорируем
                }
            }
    }

    Box(modifier = rootModifier) {
        // Keying on the same triple as the remembered state forces a fresh ImaAdContainer for each
        // ad. The old container is released through abandonIfNeeded.
        key(videoUrl, ad.id, current) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    ImaAdContainer(
                        context = ctx,
                        vastTagUrl = videoUrl,
                        skipAfterSec = ad.skipAfterSec,
                        onAdsFinished = { watchedSec, skippedSec, completed -> finishRun(watchedSec, skippedSec, completed) },
                        useController = autoStart,
                    ).also { container.value = it }
                },
                onRelease = { ima -> ima.abandonIfNeeded() },
            )
        }
        // The position label appears only when the total is positive.
        if (total > 0) {
            Text(
                text = "Реклама $current/$total",
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(20.dp)
                        .background(
                            color = Color.Black.copy(alpha = 0.45f),
                            shape = RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 13.sp,
            )
        }
        // VAST tags get no skip button here, only the preparing chip until skipEnabled turns true.
        if (ad.isVastAdTag) {
            if (!skipEnabled.value) {
                Text(
                    text = "Подготовка рекламы…",
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(24.dp)
                            .then(ImaAdSkipChipModifier)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }
        } else {
            TextButton(
                onClick = {
                    if (countdown.intValue <= 0) {
                        container.value?.userSkip()
                        if (!completedRun.get()) {
                            // A manual skip reports watched 0 and completed 0, with skipAfterSec
                            // clamped at 0 as the skipped seconds; skipAfterSec = 5 yields (0, 5,
                            // 0).
                            finishRun(0, ad.skipAfterSec.coerceAtLeast(0), 0)
                        }
                    }
                },
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(24.dp)
                        .then(ImaAdSkipChipModifier),
                enabled = countdown.intValue <= 0,
            ) {
                Text(
                    text =
                        when {
                            // The order of these branches matters: the preparing text wins while
                            // the wait loop runs, even when the countdown is already 0.
                            !skipEnabled.value -> "Подготовка рекламы…"
                            countdown.intValue > 0 -> "Пропустить через ${countdown.intValue}"
                            else -> "Пропустить"
                        },
                    color = Color.White,
                    fontSize = 14.sp,
                )
            }
        }
    }
}
