/* Stand-in for the app's ad library (com.ss.library.ad, not served here): AdMob's ad sources. */
package com.ss.library.ad.admob

import com.ss.library.ad.core.source.BannerSource
import com.ss.library.ad.core.source.InterstitialSource
import com.ss.library.ad.core.source.RewardedSource

class AdmobBanner(unitId: String) : BannerSource(unitId)

class AdmobInterstitial(unitId: String) : InterstitialSource(unitId)

class AdmobRewarded(unitId: String) : RewardedSource(unitId)
