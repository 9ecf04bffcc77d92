/*
 * Covers each way the splash screen can end. It may go to the main screen, stay put when the
 * config sets testing, send the user to the store when an update is forced, or go straight on for
 * users already Pro. assertOpensMain waits for the splash to finish and then takes the one intent
 * it started. assertOpensMainNever waits the same way but expects no further intent. The first
 * test also checks that the bottom navigation and the pager follow each other in both directions.
 */
package com.pelreno.lemuroid

import android.content.DialogInterface
import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelreno.lemuroid.app.mobile.feature.main.MainActivity
import com.pelreno.lemuroid.app.mobile.feature.splash.SplashActivity
import com.pelreno.lemuroid.app.utils.iap.IapUtils
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.setPro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * setup() takes the splash through create, start and resume, so its start-up checks begin
     * before this returns.
     */
    private fun startSplash(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun assertOpensMain(splash: SplashActivity) {
        waitFor { splash.isFinishing }
        // nextStartedActivity removes the intent it returns, so later checks see only starts that
        // happen afterwards.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun launcherReachesMainScreenWhoseTabsAndPagerFollowEachOther() {
        MobileAds.fillNextLoad()
        val splash = startSplash()
        assertOpensMain(splash)
        // Draining the looper again must not start a second activity.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(splash).nextStartedActivity)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager2>(R.id.view_pager)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Selecting the ROMs tab moves the pager to page 1 at once. The other direction needs a
        // wait before the tab follows.
        navigation.selectedItemId = R.id.navigation_roms
        assertEquals(1, pager.currentItem)
        pager.setCurrentItem(0, false)
        waitFor { navigation.selectedItemId == R.id.navigation_home }
    }

    @Test
    fun testingConfigStopsStartUp() {
        // A nonzero testing value must hold the splash. Waiting for fetchInProgress to be false
        // makes sure the fetch has ended before the checks.
        loadConfig(configJson(testing = 4))
        val splash = startSplash()
        waitFor { app.configService.fetchInProgress.value == false }
        // Twenty idle passes, each with a sleep, give any delayed navigation time to start before
        // asserting that none did.
        repeat(20) { waitFor { true }; Thread.sleep(10) }
        assertFalse(splash.isFinishing)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun forceUpdateDialogSendsToStoreAndCloses() {
        loadConfig(configJson(forceUpdate = true))
        val splash = startSplash()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The positive button must open the store page of the force_update package that configJson
        // fills in.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.example.update", shadowOf(splash).nextStartedActivity.dataString)
        // After sending the user to the store, the splash finishes without starting the main
        // screen.
        assertOpensMainNever(splash)
    }

    private fun assertOpensMainNever(splash: SplashActivity) {
        waitFor { splash.isFinishing }
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun proUserAndStoredPurchaseGoStraightToMain() {
        // A stored Pro flag alone must be enough to go straight to main.
        Preferences.default.setPro(true)
        assertOpensMain(startSplash())

        // Clearing the preferences and the singletons leaves only the purchase client's saved
        // record. The splash must read that record and write KEY_IS_PRO itself.
        Preferences.default.edit().clear().commit()
        resetPurchaseSingletons()
        // iap_client is the preferences name the purchase client reads: an email key, and a set of
        // product ids stored under that account name.
        app.getSharedPreferences("iap_client", 0).edit()
            .putString("email", "player@example.com").putStringSet("player@example.com", setOf(IapUtils.getProductId(app))).commit()
        assertOpensMain(startSplash())
        assertEquals(true, Preferences.default.getBoolean("KEY_IS_PRO", false))
    }
}
