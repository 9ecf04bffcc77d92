/* Stand-in for Google Mobile Ads' rewarded-ad load callback (not served here; see MobileAds). */
package com.google.android.gms.ads.rewarded

abstract class RewardedAdLoadCallback
