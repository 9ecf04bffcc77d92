/*
 * Wraps a rewarded-ad loader that has two configured sources, and puts a confirmation dialog in
 * front of each ad. initialize() must run before loadAd() or show(), since it installs the sources
 * and the action and failure listeners that drive isFailed. The callback form of show() checks
 * readiness and asks the user, then attaches per-show listeners, displays the ad and starts
 * loading the next one.
 */
package com.pelreno.lemuroid.app.mobile.components.ads

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.theme.ThemeUtils
import com.pelreno.lemuroid.app.mobile.extensions.confirm
import com.pelreno.lemuroid.app.mobile.extensions.onConfirmed

import com.ss.library.ad.admob.AdmobRewarded
import com.ss.library.ad.core.loader.RewardedLoader
import com.ss.library.ad.ironsource.IronSourceRewarded

/**
 * Whether a reward can be shown depends on isFailed, set by the callbacks registered in
 * initialize(), and on adLoader.isLoaded().
 */
class RewardedModules(private val adUnitId: String) : RewardedAdLoadCallback() {

    private var isFailed = false

    private var adLoader = RewardedLoader()

    fun initialize(context: Context) {
        adLoader.setSources(
            AdmobRewarded(context.getString(R.string.admob_rewarded)),
            IronSourceRewarded(context.getString(R.string.ironsource_reward))
        )
        adLoader.onAdActionListener {
            isFailed = false
        }
        adLoader.onAdFailedListener {
            isFailed = true
        }
    }

    fun isLoadFailed() : Boolean {
        return isFailed
    }

    fun loadAd(context: Context) {
        adLoader.load(context)
    }

    fun show(
        activity: Activity,
        onEarnedReward: (() -> Unit)? = null,
        adFailedAction: ((Exception) -> Unit)? = null,
        adDismiss: (() -> Unit)? = null
    ) {
        // When the ad is not ready, the failure callback receives an exception and no dialog
        // appears.
        if (isLoadFailed() || !adLoader.isLoaded()) {
            adFailedAction?.let {
                it(Exception("RewardedModules : load failed"))
            }
            return
        }

        val alert = confirm(activity,
            null,
            activity.getString(R.string.text_watch_video_download_rom),
            style = ThemeUtils(activity).getCurrentDialogThemeId()
        ).onConfirmed {
            // Listeners are attached only after the user confirms, so each confirmed call binds
            // the callbacks passed to that show request.
            adLoader.onRewardEarnedListener {
                onEarnedReward?.invoke()
            }
            adLoader.onAdClosedListener {
                adDismiss?.invoke()
            }
            adLoader.onAdShowFailedListener {
                adFailedAction?.let {
                    it(Exception("RewardedModules : failed to show"))
                }
            }
            // This resolves to the one-parameter overload, because Kotlin prefers a candidate that
            // needs no default arguments, so this call does not recurse.
            show(activity)
            // Loading starts again right after showing, so a later show() can find a loaded ad.
            loadAd(activity)
        }
        alert.show()
    }
    fun show(activity: Activity){
        adLoader.onShowAd(activity)
    }

}
