/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: an ad
 * service, not rebuilt. Every load ends, on the main thread, in the SDK's no-fill error unless a test
 * calls MobileAds.fillNextLoad(), which makes the next load of any kind succeed.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    private var fillNext = false

    /** For tests: the next ad load succeeds. */
    fun fillNextLoad() {
        fillNext = true
    }

    /**
     * This stub reports an empty adapter map, while Google Mobile Ads reports a status for each
     * mediation adapter.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus(emptyMap())) }
    }

    internal fun load(onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        val fill = fillNext
        fillNext = false
        Handler(Looper.getMainLooper()).post {
            if (fill) onLoaded()
            else onFailed(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", ResponseInfo(null)))
        }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INTERNAL_ERROR = 0
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NETWORK_ERROR = 2
        const val ERROR_CODE_NO_FILL = 3
    }
}

class ResponseInfo(val mediationAdapterClassName: String?)

class LoadAdError(val code: Int, val message: String, val domain: String, val responseInfo: ResponseInfo)

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(err: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
    var adListener: AdListener? = null

    /**
     * This stub ignores the request, adUnitId and adSize and never throws, while Google Mobile Ads
     * throws if the ad size or ad unit ID is unset when loadAd is called.
     */
    fun loadAd(request: AdRequest) {
        MobileAds.load({ adListener?.onAdLoaded() }, { adListener?.onAdFailedToLoad(it) })
    }
}

class AdLoader private constructor(private val builder: Builder) {
    fun loadAd(request: AdRequest) {
        MobileAds.load({
            builder.nativeListener?.onNativeAdLoaded(NativeAd())
            builder.adListener?.onAdLoaded()
        }, { builder.adListener?.onAdFailedToLoad(it) })
    }

    class Builder(context: Context, adUnitId: String) {
        internal var nativeListener: NativeAd.OnNativeAdLoadedListener? = null
        internal var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeListener = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun build() = AdLoader(this)
    }
}
