/*
 * Holds one app-wide interstitial ad: it loads the ad, keeps it until shown and runs caller
 * callbacks on load, failure and dismissal. load passes this object as the load callback, so
 * onAdLoaded stores the ad and attaches adFullScreenContentCallback. Showing clears the stored ad,
 * so load must run again before the next show can succeed. previousShowTime lives in the
 * companion, so the one-minute gap in showWithTimer is counted from the last show through either
 * method.
 */
package com.pelreno.lemuroid.app.mobile.components.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.pelreno.lemuroid.R
import io.reactivex.subjects.PublishSubject

class InterstitialModule(private val adUnitId: String):
    InterstitialAdLoadCallback() {
    private var interstitialAd: InterstitialAd? = null
    private var adLoadedAction : AdLoadedAction<InterstitialAd>? = null
    private var adLoadFailAction : ((Exception)->Unit)? = null
    private var adDismissAction: (() -> Unit)? = null
    private var adLoadAction: (() -> Unit)? = null

    companion object{
        /**
         * Created on the first getInstance call from the interstitial ad unit string resource,
         * then reused for every later call.
         */
        private var instance : InterstitialModule? = null
        private var previousShowTime : Long =0
        fun getInstance(context: Context): InterstitialModule{
            if(instance == null){
                instance = InterstitialModule(context.getString(R.string.admob_interstitial))
            }
            return instance!!
        }
    }
    fun isAdNotNull() : Boolean{
        return interstitialAd != null
    }
    fun adDismiss(action: (() -> Unit)) {
        this.adDismissAction = action
    }

    fun adLoaded(action: AdLoadedAction<InterstitialAd>) {
        this.adLoadedAction = action
    }

    fun adLoadFail(action: ((Exception)->Unit)) {
        this.adLoadFailAction = action
    }
    /**
     * Shows only when an ad is held and the caller passes true; otherwise onClose runs at once, so
     * callers can treat it as the next step either way. A null onClose keeps the earlier dismiss
     * action, while onLoadAd always replaces the earlier one, even with null.
     */
    fun show(activity: Activity,conditionValidToShow : Boolean = false,onClose: (() -> Unit)?= null,onLoadAd: (() -> Unit)?= null){

        if(interstitialAd != null && conditionValidToShow){
            onClose?.let {
                adDismissAction=it
            }
            adLoadAction=onLoadAd
            interstitialAd?.show(activity)
            previousShowTime =System.currentTimeMillis()
        }else{
            onClose?.invoke()
        }

    }
    // Shows the ad only if at least a minute has passed since the last one was shown
    fun showWithTimer(activity: Activity,onClose: (() -> Unit)?= null,onLoadAd: (() -> Unit)?= null){
        val differenceInTime = System.currentTimeMillis() - previousShowTime
        // For example, a show at 100000 ms and a call at 150000 ms gives 50000, which fails the
        // check and runs onClose right away; with previousShowTime still 0 the check passes.
        val isMinutePassed = differenceInTime >= 60000

        if(interstitialAd != null && isMinutePassed){
            onClose?.let {
                adDismissAction=it
            }
            adLoadAction=onLoadAd
            interstitialAd?.show(activity)
            previousShowTime =System.currentTimeMillis()
        }else{
            onClose?.invoke()
        }

    }

    fun load(context: Context) {
        InterstitialAd.load(
            context,
            adUnitId,
            AdRequest.Builder().build(), this)


    }

    /**
     * Clears any held ad so isAdNotNull reports false; the error is printed and passed on only
     * when a fail action is set.
     */
    override fun onAdFailedToLoad(err: LoadAdError) {
        interstitialAd = null
        adLoadFailAction?.let {
            val e = AdException(err)
            e.printStackTrace()
            it.invoke(e)
        }
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        Log.d("InterstitialModule",
            "AdMobLoaded. Adapter:${ad.responseInfo.mediationAdapterClassName}"
        )
        interstitialAd = ad
        interstitialAd?.fullScreenContentCallback = adFullScreenContentCallback
        adLoadedAction?.adLoaded(ad)
    }

    /**
     * On dismissal adLoadAction runs before adDismissAction, so the caller's load hook comes ahead
     * of its close hook.
     */
    private val adFullScreenContentCallback = object: FullScreenContentCallback(){
        override fun onAdDismissedFullScreenContent() {
            adLoadAction?.invoke()
            adDismissAction?.invoke()
        }
        override fun onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent()
            // The ad is used up once shown; dropping it here makes show and showWithTimer fall
            // back to onClose until the next load succeeds.
            interstitialAd = null
        }
    }

    /**
     * Unlike the other modules, this subject completes only on dismissal, not on load. These
     * callbacks replace any set earlier on the shared instance.
     */
    fun rxLoad(context: Context): PublishSubject<InterstitialAd> {
        val result = PublishSubject.create<InterstitialAd>()
        adDismiss {
            result.onComplete()
        }
        adLoadFail {
            result.onError(it)
        }
        adLoaded(object : AdLoadedAction<InterstitialAd> {
            override fun adLoaded(ad: InterstitialAd) {
                result.onNext(ad)
            }
        })
        load(context)

        return result
    }
}
