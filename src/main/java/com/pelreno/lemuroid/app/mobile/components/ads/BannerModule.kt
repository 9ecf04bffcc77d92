/*
 * Loads one standard-size banner for a fixed ad unit and reports the outcome through registered
 * callbacks, or through a one-shot PublishSubject. The listener reads the callback fields only
 * when it fires, so the action registered most recently before the result arrives is the one that
 * runs.
 */
package com.pelreno.lemuroid.app.mobile.components.ads

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import io.reactivex.subjects.PublishSubject

class BannerModule(private val adUnitId: String) {

    private var onLoadedAction : AdLoadedAction<AdView>? = null
    private var adLoadFailAction : ((Exception)->Unit)? = null

    fun adLoaded(action: AdLoadedAction<AdView>) {
        this.onLoadedAction = action
    }

    fun adLoadFail(action: ((Exception)->Unit)) {
        this.adLoadFailAction = action
    }

    /**
     * Each call builds a fresh AdView and keeps no reference to it; the view only reaches the
     * caller through the loaded callback, so the caller owns it.
     */
    fun load(context: Context) {
        val adView = AdView(context)
        adView.adUnitId = adUnitId
        adView.adSize = AdSize.BANNER

        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(err: LoadAdError) {
                adLoadFailAction?.invoke(AdException(err))
            }

            override fun onAdLoaded() {
                onLoadedAction?.adLoaded(adView)
            }
        }

        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * The callbacks are set before load so the subject catches the result, but a subscriber
     * attaching after the ad arrives gets nothing from a PublishSubject. This replaces any
     * callbacks set earlier through adLoaded or adLoadFail.
     */
    fun rxLoad(context: Context): PublishSubject<AdView> {
        val result = PublishSubject.create<AdView>()

        adLoaded(object : AdLoadedAction<AdView> {
            override fun adLoaded(ad: AdView) {
                result.onNext(ad)
                result.onComplete()
            }
        })
        adLoadFail {
            result.onError(it)
        }
        load(context)

        return result
    }
}
