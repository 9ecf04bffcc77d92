package com.pelreno.lemuroid.app.mobile.components.ads

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.theme.ThemeUtils
import com.pelreno.lemuroid.app.mobile.extensions.confirm
import com.pelreno.lemuroid.app.mobile.extensions.onConfirmed

import e.j.a.a.a.a.c_2
import e.j.a.a.b.b.d_2

/**
 * Whether a reward can be shown depends on isFailed, set by the callbacks registered in
 * initialize(), and on adLoader.e().
 */
class RewardedModules(private val adUnitId: String) : RewardedAdLoadCallback() {

    private var isFailed = false

    private var adLoader = d_2()

    fun initialize(context: Context) {
        val adLoaders = arrayOf<e.j.a.a.b.a.d_2>(
            c_2(context.getString(R.string.admob_rewarded)),
            e.j.a.a.c.b.c_2(context.getString(R.string.ironsource_reward))
        )
        adLoader.l(*adLoaders)
        adLoader.k {
            isFailed = false
        }
        adLoader.i {
            isFailed = true
        }
    }

    fun isLoadFailed() : Boolean {
        return isFailed
    }

    fun loadAd(context: Context) {
        adLoader.g(context)
    }

    fun show(
        activity: Activity,
        onEarnedReward: (() -> Unit)? = null,
        adFailedAction: ((Exception) -> Unit)? = null,
        adDismiss: (() -> Unit)? = null
    ) {
        // Either check failing reports through adFailedAction and returns before any dialog
        // appears. With no adFailedAction, the call does nothing visible.
        if (isLoadFailed() || !adLoader.e()) {
            adFailedAction?.let {
                it(Exception("RewardedModules : load failed"))
            }
            return
        }

        val alert = activity.confirm(
            null,
            activity.getString(R.string.text_watch_video_download_rom),
            themeId = ThemeUtils(activity).getCurrentDialogThemeId()
        ).onConfirmed {
            // These callbacks are registered anew on every confirmation, so the most recent show()
            // call's lambdas are the ones used.
            adLoader.p {
                onEarnedReward?.invoke()
            }
            adLoader.h {
                adDismiss?.invoke()
            }
            adLoader.j {
                adFailedAction?.let {
                    it(Exception("RewardedModules : failed to show"))
                }
            }
            // This resolves to the one-argument overload, not this method, because Kotlin prefers
            // the candidate that needs no default arguments. loadAd then runs right after it.
            show(activity)
            loadAd(activity)
        }
        alert.show()
    }
    fun show(activity: Activity){
        adLoader.q(activity)
    }

}
