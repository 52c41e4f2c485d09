/*
 * Loads one campaign's ad by id and shows it full screen: a VAST tag through the IMA overlay, any
 * other video URL in a looping ExoPlayer with a banner behind it, or, when there is no video, a
 * banner chosen for the screen orientation. ReklamaPreviewScreen reads previewState from the view
 * model and picks the branch, while ReklamaPreviewVideo and ReklamaPreviewBanner draw the content.
 * Both of them get their banner URL from selectBannerUrlForPhone. The player is created once per
 * video URL and released when it leaves composition.
 */
package com.example.phonepresentation.screen.reklama

import android.content.Intent
import android.net.Uri
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.example.domain.model.ReklamaAd
import com.example.phonepresentation.palette
import com.example.phonepresentation.screen.player.ImaVastVideoAdOverlay
import org.koin.androidx.compose.koinViewModel

/**
 * This back icon is kept as a lambda value; the preview screen itself draws its own white arrow.
 */
internal val previewBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = palette.textPrimary)
}

const val REKLAMA_PREVIEW_CAMPAIGN_ID = "campaignId"

/**
 * Экран предпросмотра рекламной кампании (отображение видео/баннера).
 * Данные загружаются по campaignId и показываются полноэкранно.
 */
@OptIn(UnstableApi::class)
@Composable
fun ReklamaPreviewScreen(
    campaignId: Int,
    onBack: () -> Unit,
    viewModel: ReklamaPreviewViewModel = koinViewModel()
) {
    val context = LocalContext.current
    val state by viewModel.previewState.collectAsState()
    // Keyed on campaignId, so a new id triggers a fresh load, while recompositions with the same
    // id do not.
    LaunchedEffect(campaignId) {
        viewModel.loadPreview(campaignId)
    }
    // Box stacks later children on top. The back button is declared first, so its zIndex(1f) keeps
    // it above the video or banner drawn after it.
    Box(modifier = Modifier.fillMaxSize().background(palette.background)) {
        // Кнопка назад — иконка стрелки, без текста
        IconButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp).zIndex(1f)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = Color.White
            )
        }
        when (val s = state) {
            is ReklamaPreviewState.Loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = palette.chipAccent)
                }
            }
            is ReklamaPreviewState.Error -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(s.message, color = palette.chipAccent)
                }
            }
            is ReklamaPreviewState.Success -> {
                val ad = s.ad
                val configuration = LocalConfiguration.current
                val isPortrait = configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
                // Video wins over banners: any non-blank videoUrl goes to the video preview, and a
                // banner is chosen for the orientation only when there is no video.
                val hasVideo = !ad.videoUrl.isNullOrBlank()
                if (hasVideo) {
                    ReklamaPreviewVideo(ad = ad)
                } else {
                    val bannerUrl = selectBannerUrlForPhone(ad, isPortrait)
                    if (bannerUrl != null) {
                        ReklamaPreviewBanner(bannerUrl = bannerUrl, clickUrl = ad.clickUrl)
                    } else {
                        Text(
                            "Нет контента для предпросмотра",
                            modifier = Modifier.align(Alignment.Center),
                            color = palette.textSecondary
                        )
                    }
                }
            }
        }
    }
}

/** Видео с плеером; автозапуск (playWhenReady в ExoPlayer). VAST-тег показывается через IMA-оверлей. */
@Composable
private fun ReklamaPreviewVideo(ad: ReklamaAd) {
    val isVast = ad.isVastAdTag
    val vastTag = ad.videoUrl
    if (isVast && vastTag != null && vastTag.isNotBlank()) {
        // finished is remembered per ad id and video URL, so a different ad starts the overlay
        // again. Both completion and dismissal end on the finished text.
        var finished by remember(ad.id, ad.videoUrl) { mutableStateOf(false) }
        Box(Modifier.fillMaxSize()) {
            if (!finished) {
                // The preview plays a single ad, so it is shown as 1 of 1 and starts on its own.
                ImaVastVideoAdOverlay(
                    ad = ad,
                    current = 1,
                    total = 1,
                    onComplete = { _, _, _ -> finished = true },
                    onDismiss = { finished = true },
                    autoStart = true
                )
            } else {
                Text(
                    "Предпросмотр завершён",
                    Modifier.align(Alignment.Center),
                    color = palette.textSecondary
                )
            }
        }
        // This early return skips the ExoPlayer path entirely for VAST tags.
        return
    }
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isPortrait = configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
    // A screen width of 600dp is the tablet cutoff: tablets fit the whole banner, while phones
    // crop it to fill the screen.
    val isTablet = configuration.screenWidthDp >= 600
    val bannerUrl = selectBannerUrlForPhone(ad, isPortrait)
    // The player is built once per video URL. If building fails, the player is null and the error
    // message is dropped. Decoder fallback lets playback try another decoder if the first one
    // fails to initialise, REPEAT_MODE_ONE loops the clip, and playWhenReady starts playback once
    // prepare has made it ready.
    val (exoPlayer, _) = remember(ad.videoUrl) {
        try {
            val renderersFactory = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
            val player = ExoPlayer.Builder(context).setRenderersFactory(renderersFactory).build().apply {
                setMediaItem(MediaItem.Builder().setUri(ad.videoUrl).build())
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_ONE
                prepare()
            }
            Pair(player, null)
        } catch (e: Exception) {
            Pair(null, e.message)
        }
    }
    // The player is released when it changes or when the composable leaves composition, which
    // frees its decoders.
    DisposableEffect(exoPlayer) {
        onDispose { exoPlayer?.release() }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Фон/fallback: баннер (если недоступно видео или до готовности кадра)
        if (bannerUrl != null) {
            // The banner is drawn under the player as a background, so something is on screen
            // before the video shows or when no player could be built.
            AsyncImage(
                model = bannerUrl,
                contentDescription = "Баннер рекламы",
                modifier = Modifier.fillMaxSize(),
                contentScale = if (isTablet) ContentScale.Fit else ContentScale.Crop
            )
        }
        if (exoPlayer != null) {
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        player = exoPlayer
                        useController = true
                        // A transparent shutter and background let the banner underneath show
                        // until the first video frame is drawn.
                        setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                        setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/** Подбор баннера по ориентации для телефона: портрет → Portrait, пейзаж → Landscape; fallback на Default, затем на другую ориентацию. */
private fun selectBannerUrlForPhone(ad: ReklamaAd, isPortrait: Boolean): String? {
    // Each candidate counts only if it is non-blank. For example, in portrait with
    // bannerUrlPortrait "", bannerUrl null and bannerUrlLandscape "x", the result is "x". If all
    // three are null or blank, the result is null.
    return if (isPortrait) {
        ad.bannerUrlPortrait?.takeIf { it.isNotBlank() } ?: ad.bannerUrl?.takeIf { it.isNotBlank() } ?: ad.bannerUrlLandscape?.takeIf { it.isNotBlank() }
    } else {
        ad.bannerUrlLandscape?.takeIf { it.isNotBlank() } ?: ad.bannerUrl?.takeIf { it.isNotBlank() } ?: ad.bannerUrlPortrait?.takeIf { it.isNotBlank() }
    }
}

/** Баннер: картинка; на планшетах ContentScale.Fit, клик по clickUrl (в превью может открывать ссылку). */
@Composable
private fun ReklamaPreviewBanner(bannerUrl: String, clickUrl: String?) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isTablet = configuration.screenWidthDp >= 600
    val baseModifier = Modifier.fillMaxSize().background(Color.Black)
    // Only a non-blank clickUrl makes the banner clickable. Any exception from starting the view
    // intent, such as there being no app for the link, is swallowed.
    val clickModifier = if (!clickUrl.isNullOrBlank()) {
        Modifier.clickable {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)))
            } catch (_: Exception) { }
        }
    } else Modifier
    Box(modifier = baseModifier.then(clickModifier)) {
        AsyncImage(
            model = bannerUrl,
            contentDescription = "Баннер",
            modifier = Modifier.fillMaxSize(),
            contentScale = if (isTablet) ContentScale.Fit else ContentScale.Crop
        )
    }
}
