/*
 * Requests native ads for a fixed ad unit and forwards each loaded ad, or the load error wrapped
 * in AdException, to callbacks registered beforehand. rxLoad turns one request into a
 * PublishSubject. The listeners read the callback fields when they fire, so the most recently
 * registered action is the one that runs.
 */
package com.pelreno.lemuroid.app.mobile.components.ads

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import io.reactivex.subjects.PublishSubject

class NativeModule(private val adUnitId: String) {
    private var adLoadedAction : AdLoadedAction<NativeAd>? = null
    private var adLoadFailAction : ((Exception)->Unit)? = null

    fun adLoaded(action: AdLoadedAction<NativeAd>) {
        this.adLoadedAction = action
    }

    fun adLoadFail(action: ((Exception)->Unit)) {
        this.adLoadFailAction = action
    }

    /**
     * Builds a new AdLoader per call; the native listener handles success, and the general
     * AdListener is used here only for failure.
     */
    fun loadAd(context: Context) {
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                override fun onNativeAdLoaded(ad: NativeAd) {
                    adLoadedAction?.adLoaded(ad)
                }
            })
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(err: LoadAdError) {
                    adLoadFailAction?.invoke(AdException(err))
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Completes after the first ad, so the subject emits at most one NativeAd; a failure arrives
     * as an AdException through onError.
     */
    fun rxLoad(context: Context): PublishSubject<NativeAd> {
        val result = PublishSubject.create<NativeAd>()

        adLoaded(object : AdLoadedAction<NativeAd> {
            override fun adLoaded(ad: NativeAd) {
                result.onNext(ad)
                result.onComplete()
            }
        })
        adLoadFail {
            result.onError(it)
        }
        loadAd(context)

        return result
    }
}
