/*
 * Robolectric tests for the ad modules. Each ad first fails with no fill, then
 * MobileAds.fillNextLoad lets the following load deliver one. The interstitial paths also check
 * the minute that has to pass between shown ads.
 */
package com.pelreno.lemuroid

import android.content.DialogInterface
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.pelreno.lemuroid.app.mobile.components.ads.AdLoadedAction
import com.pelreno.lemuroid.app.mobile.components.ads.BannerModule
import com.pelreno.lemuroid.app.mobile.components.ads.InterstitialModule
import com.pelreno.lemuroid.app.mobile.components.ads.NativeModule
import com.pelreno.lemuroid.app.mobile.components.ads.RewardedModules
import com.pelreno.lemuroid.app.utils.interstitial.InterstitialHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun modulesReportNoFillThenTheLoadedAdAndKeepAMinuteBetweenInterstitials() {
        assertTrue(AudienceNetworkAds.isInitialized(app))
        val errors = mutableListOf<String?>()
        var banner: AdView? = null
        val bannerModule = BannerModule("banner").apply {
            adLoadFail { errors += it.message }
            adLoaded(object : AdLoadedAction<AdView> {
                override fun adLoaded(ad: AdView) { banner = ad }
            })
        }
        bannerModule.load(app)
        // Without fillNextLoad the banner load reports the no-fill error below through adLoadFail.
        waitFor { errors.isNotEmpty() }
        assertEquals("Failed to load ad: ErrorCode=3;Message=No fill;MediationAdapterClassName=null", errors.single())
        MobileAds.fillNextLoad()
        bannerModule.load(app)
        // The loaded AdView reaches adLoaded and carries the module's unit id.
        waitFor { banner?.adUnitId == "banner" }

        // rxLoad signals a failed load as an error, and after a fill it emits one ad and
        // completes.
        val failedNative = NativeModule("native").rxLoad(app).test()
        waitFor { failedNative.errorCount() == 1 }
        MobileAds.fillNextLoad()
        val loadedNative = NativeModule("native").rxLoad(app).test()
        waitFor { loadedNative.valueCount() == 1 && loadedNative.completions() == 1L }

        val activity = mainActivity()
        val interstitial = InterstitialModule.getInstance(app)
        var closed = 0
        MobileAds.fillNextLoad()
        interstitial.load(app)
        waitFor { interstitial.isAdNotNull() }
        // With the condition false, show only calls onClose and leaves the loaded ad in place.
        interstitial.show(activity, conditionValidToShow = false, onClose = { closed++ })
        assertTrue(interstitial.isAdNotNull())
        // showWithTimer shows the ad, and closing it brings the count to 2 and drops the ad.
        interstitial.showWithTimer(activity, { closed++ })
        waitFor { closed == 2 && !interstitial.isAdNotNull() }
        MobileAds.fillNextLoad()
        interstitial.load(app)
        waitFor { interstitial.isAdNotNull() }
        // Within the minute after that ad, showWithTimer skips the new ad and calls onClose at
        // once, so the count is 3 straight away and the ad stays loaded.
        interstitial.showWithTimer(activity, { closed++ })
        assertEquals(3, closed)
        assertTrue(interstitial.isAdNotNull())
    }

    @Test
    fun rewardedFailsWithoutAdAndRewardsAfterConfirmation() {
        val activity = mainActivity()
        val rewarded = RewardedModules("rewarded").apply { initialize(activity) }
        rewarded.loadAd(activity)
        // Without a fill the load fails, and show then gives the failure callback an exception
        // instead of showing anything.
        waitFor { rewarded.isLoadFailed() }
        var failure: Exception? = null
        rewarded.show(activity, null, { failure = it })
        assertEquals("RewardedModules : load failed", failure?.message)

        MobileAds.fillNextLoad()
        rewarded.loadAd(activity)
        waitFor { !rewarded.isLoadFailed() }
        var earned = false
        var dismissed = false
        // A loaded rewarded ad first opens a confirmation dialog, and its positive button leads to
        // both the reward callback and the dismiss callback.
        rewarded.show(activity, { earned = true }, null, { dismissed = true })
        waitFor { latestDialog()?.isShowing == true }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor { earned && dismissed }
    }

    @Test
    fun interstitialHelperKeepsAMinuteBetweenAds() {
        val activity = mainActivity()
        val helper = InterstitialHelper()
        MobileAds.fillNextLoad()
        helper.prepareAd(activity)
        waitFor { helper.isReadyToShow() }
        val closes = mutableListOf<Boolean>()
        helper.showAd(activity, { closes += it })
        waitFor { closes == listOf(true) }
        helper.showAd(activity, { closes += it })
        helper.clear()
        helper.showAd(activity, { closes += it })
        helper.updateTime()
        helper.showAd(activity, { closes += it })
        helper.showAd(activity, { closes += it }, enableTime = false)
        // There is one flag per call. The first show passes and an immediate second one is refused
        // inside the minute. After clear the next call passes, updateTime restarts the minute so
        // the following call is refused, and enableTime = false ignores the minute.
        assertEquals(listOf(true, false, true, false, true), closes)
        // No prepared ad remains after these shows.
        assertFalse(helper.isReadyToShow())
    }
}
