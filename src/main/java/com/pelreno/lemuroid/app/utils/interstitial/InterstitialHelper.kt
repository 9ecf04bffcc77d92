/*
 * Configures an InterstitialLoader with an AdMob and an IronSource source and shows ads at most
 * once per 60 seconds unless the time check is disabled. The loader gets its sources only in
 * prepareAd, so that should run before loadAd or showAd. The field time records when an ad was
 * last closed, or when updateTime was called. clear resets it to 0 so the next call to showAd is
 * not throttled. After a close or a failed show, the next ad is loaded again. onClose receives
 * false only when the throttle skipped the ad.
 */
package com.pelreno.lemuroid.app.utils.interstitial

import android.app.Activity
import android.content.Context
import com.pelreno.lemuroid.R
import com.ss.library.ad.admob.AdmobInterstitial
import com.ss.library.ad.core.ContentAction
import com.ss.library.ad.core.loader.InterstitialLoader
import com.ss.library.ad.ironsource.IronSourceInterstitial

class InterstitialHelper {
    /**
     * The value 0 makes the elapsed-time check in showAd always pass.
     */
    private var time : Long = 0L
    private var adLoader = InterstitialLoader()

    fun clear(){
        time = 0L
    }

    fun isReadyToShow(): Boolean {
        return adLoader.isLoaded()
    }

    fun loadAd(context: Context) {
        adLoader.load(context)
    }

    fun prepareAd(context: Context) {
        adLoader.setSources(
            AdmobInterstitial(context.getString(R.string.admob_interstitial)),
            IronSourceInterstitial(context.getString(R.string.ironsource_inters))
        )
        loadAd(context)
    }

    fun showAd(
        activity: Activity,
        onClose: ((isClose: Boolean) -> Unit)?,
        enableTime: Boolean = true
    ) {
        // A close stamps the time, which starts the 60-second gap.
        adLoader.onAdClosedListener(object : ContentAction {
            override fun onAction() {
                time = System.currentTimeMillis()
                onClose?.invoke(true)
                loadAd(activity)
            }
        })
        adLoader.onAdShowFailedListener(object : ContentAction {
            override fun onAction() {
                onClose?.invoke(true)
                loadAd(activity)
            }
        })

        // For example, with time set 30 s ago, 30000 < 60000, so no ad is shown and onClose(false)
        // is called. With enableTime false, this branch is never taken.
        if (System.currentTimeMillis() - time < 60000 && enableTime) {
            onClose?.invoke(false)
        } else {
            if (adLoader.isLoaded()) {
                adLoader.onShowAd(activity)
            } else {
                // When no ad is loaded, the caller still gets true and carries on without an ad.
                onClose?.invoke(true)
            }
        }
    }

    fun updateTime(){
        time = System.currentTimeMillis()
    }
}
