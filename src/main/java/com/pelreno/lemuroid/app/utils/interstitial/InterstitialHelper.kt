package com.pelreno.lemuroid.app.utils.interstitial

import android.app.Activity
import android.content.Context
import com.pelreno.lemuroid.R
import e.j.a.a.b.a.e.a
import e.j.a.a.b.b.c_2

class InterstitialHelper {
    private var time : Long = 0L
    private var adLoader = c_2()

    fun clear(){
        // With time at zero, the 60000 ms gap check in showAd passes on the next call.
        time = 0L
    }

    fun isReadyToShow(): Boolean {
        return adLoader.e()
    }

    fun loadAd(context: Context) {
        adLoader.g(context)
    }

    fun prepareAd(context: Context) {
        adLoader.l(
            e.j.a.a.a.a.b(context.getString(R.string.admob_interstitial)),
            e.j.a.a.c.b.b(context.getString(R.string.ironsource_inters))
        )
        loadAd(context)
    }

    fun showAd(
        activity: Activity,
        onClose: ((isClose: Boolean) -> Unit)?,
        enableTime: Boolean = true
    ) {
        // Both callbacks are registered on every call, even when the gap check below returns
        // early.
        adLoader.h(object : a {
            override fun onAction() {
                // Only this callback and updateTime stamp time, so the one-minute gap counts from
                // here.
                time = System.currentTimeMillis()
                onClose?.invoke(true)
                loadAd(activity)
            }
        })
        adLoader.j(object : a {
            override fun onAction() {
                onClose?.invoke(true)
                loadAd(activity)
            }
        })

        // Within 60000 ms of the last stamp, onClose gets false and nothing is shown;
        // enableTime=false skips this gap.
        if (System.currentTimeMillis() - time < 60000 && enableTime) {
            onClose?.invoke(false)
        } else {
            if (adLoader.e()) {
                adLoader.n(activity)
            } else {
                onClose?.invoke(true)
            }
        }
    }

    fun updateTime(){
        time = System.currentTimeMillis()
    }
}
