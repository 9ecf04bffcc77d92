/* Stand-in for Google Mobile Ads' native ad (not served here; see MobileAds). */
package com.google.android.gms.ads.nativead

class NativeAd internal constructor() {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
