// Stand-in for androidx.media3:media3-exoplayer-ima's ImaAdsLoader, which the registry does not serve.
// It has only the members the app's two ImaAdContainer.kt files call. It requests no ad: when the
// player starts the ad source, it reports the ad break as ended (ALL_ADS_COMPLETED), so the code
// around it finishes the ad slot and playback goes on. The IMA SDK types (AdEvent, AdErrorEvent)
// are the real, served ones.
package androidx.media3.exoplayer.ima

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AdViewProvider
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.source.ads.AdsLoader
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import java.io.IOException

class ImaAdsLoader private constructor(
    private val adEventListener: AdEvent.AdEventListener?,
) : AdsLoader {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var adEventListener: AdEvent.AdEventListener? = null

        fun setAdEventListener(listener: AdEvent.AdEventListener): Builder = apply { adEventListener = listener }

        // No ad is requested, so no ad error is ever reported.
        fun setAdErrorListener(@Suppress("UNUSED_PARAMETER") listener: AdErrorEvent.AdErrorListener): Builder = this

        fun build(): ImaAdsLoader = ImaAdsLoader(adEventListener)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var released = false

    override fun setPlayer(player: Player?) = Unit

    override fun release() {
        released = true
        handler.removeCallbacksAndMessages(null)
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) = Unit

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener,
    ) {
        handler.post {
            if (!released) adEventListener?.onAdEvent(EndedEvent)
        }
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        handler.removeCallbacksAndMessages(null)
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) = Unit

    override fun handlePrepareError(
        adsMediaSource: AdsMediaSource,
        adGroupIndex: Int,
        adIndexInAdGroup: Int,
        exception: IOException,
    ) = Unit

    private object EndedEvent : AdEvent {
        override fun getType(): AdEvent.AdEventType = AdEvent.AdEventType.ALL_ADS_COMPLETED
        override fun getAd(): Ad? = null
        override fun getAdData(): Map<String, String> = emptyMap()
    }
}
