/*
 * Stand-in for the app's ad library (com.ss.library.ad, not served here): the ad sources a loader
 * tries in turn. A source loads through Google Mobile Ads' stand-in, so nothing fills unless a test
 * calls MobileAds.fillNextLoad().
 */
package com.ss.library.ad.core.source

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

abstract class AdSource(val unitId: String) {
    internal open fun canLoad() = true

    internal open fun onLoaded(context: Context) {}

    internal fun load(context: Context, done: (Boolean) -> Unit) {
        if (!canLoad()) {
            done(false)
            return
        }
        MobileAds.load({
            onLoaded(context)
            done(true)
        }, { done(false) })
    }
}

abstract class BannerSource(unitId: String) : AdSource(unitId) {
    internal var view: View? = null

    override fun onLoaded(context: Context) {
        view = AdView(context).apply {
            adUnitId = unitId
            adSize = AdSize.BANNER
        }
    }
}

abstract class InterstitialSource(unitId: String) : AdSource(unitId)

abstract class RewardedSource(unitId: String) : AdSource(unitId)
