/*
 * Stand-in for the app's ad library (com.ss.library.ad, not served here): IronSource's ad sources,
 * which load only for the ad types IronSourceAds.init was given.
 */
package com.ss.library.ad.ironsource

import android.app.Activity
import com.ss.library.ad.core.source.BannerSource
import com.ss.library.ad.core.source.InterstitialSource
import com.ss.library.ad.core.source.RewardedSource

enum class AdType { INTERSTITIAL, BANNER, REWARDED }

object IronSourceAds {
    internal val initialised = mutableSetOf<AdType>()

    fun init(activity: Activity, isDebug: Boolean, vararg types: AdType) {
        initialised += types
    }
}

class IronSourceBanner(unitId: String) : BannerSource(unitId) {
    override fun canLoad() = AdType.BANNER in IronSourceAds.initialised
}

class IronSourceInterstitial(unitId: String) : InterstitialSource(unitId) {
    override fun canLoad() = AdType.INTERSTITIAL in IronSourceAds.initialised
}

class IronSourceRewarded(unitId: String) : RewardedSource(unitId) {
    override fun canLoad() = AdType.REWARDED in IronSourceAds.initialised
}
