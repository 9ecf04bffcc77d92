/*
 * Hosts the app's main screen and its injection scope. onCreate fills a ViewPager2 with Home at
 * position 0 and ROMs at 1, links it to the bottom navigation, and prepares an interstitial for
 * non-pro users. Module belongs to the activity's injector: it contributes the fragment injectors
 * and provides a GameInteractor and SettingsInteractor bound to this activity, so those fragments
 * must live inside it. Activity results go to ZipExtractor and, for the account picker, also to
 * IapUtils.
 */
package com.pelreno.lemuroid.app.mobile.feature.main

import android.content.Intent
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.apps.android.library.iab.client.IAPClient
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.viewpager.ViewPagerAdapter
import com.pelreno.lemuroid.app.mobile.extensions.connectWithNavigationView
import com.pelreno.lemuroid.app.mobile.feature.category.CategoryFragment
import com.pelreno.lemuroid.app.mobile.feature.games.GamesFragment
import com.pelreno.lemuroid.app.mobile.feature.home.HomeFragment
import com.pelreno.lemuroid.app.mobile.feature.roms.RomsFragment
import com.pelreno.lemuroid.app.shared.GameInteractor
import com.pelreno.lemuroid.app.shared.settings.SettingsInteractor
import com.pelreno.lemuroid.app.utils.extract.ZipExtractor
import com.pelreno.lemuroid.app.utils.iap.IapUtils
import com.pelreno.lemuroid.app.utils.interstitial.InterstitialHelper
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.isPro
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.android.support.DaggerAppCompatActivity
import javax.inject.Inject

/**
 * The main screen: the Home and ROMs pages in a pager joined to the bottom navigation. Screens that
 * other code pushes into container_main stack over it.
 */
class MainActivity : DaggerAppCompatActivity() {

    @Inject
    lateinit var interstitialHelper: InterstitialHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate injects the fields, so interstitialHelper is set from here on.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val pager = findViewById<ViewPager2>(R.id.view_pager)
        // The adapter uses the activity's fragment manager and lifecycle, so the pages are the
        // activity's own fragments and find their injector through it.
        pager.adapter = ViewPagerAdapter(supportFragmentManager, lifecycle).apply {
            addFragment(HomeFragment())
            addFragment(RomsFragment())
        }
        pager.connectWithNavigationView(findViewById(R.id.bottom_navigation))

        if (!Preferences.default.isPro()) {
            interstitialHelper.prepareAd(this)
        }
    }

    @Deprecated("Results of the SD-card grant and the account chooser")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to ZipExtractor first; only the account picker's request code also
        // reaches IapUtils.
        ZipExtractor.onActivityResult(this, requestCode, resultCode, data)
        if (requestCode == IAPClient.REQUEST_PICK_ACCOUNT) {
            IapUtils.getInstance(this).onAccountPickResult(data, this)
        }
    }

    @dagger.Module
    abstract class Module {
        @ContributesAndroidInjector(modules = [HomeFragment.Module::class])
        abstract fun homeFragment(): HomeFragment

        @ContributesAndroidInjector
        abstract fun romsFragment(): RomsFragment

        @ContributesAndroidInjector
        abstract fun categoryFragment(): CategoryFragment

        @ContributesAndroidInjector
        abstract fun gamesFragment(): GamesFragment

        companion object {
            /**
             * These providers are unscoped: each injection gets a new instance, tied to this
             * activity and to the app-wide database.
             */
            @Provides
            fun gameInteractor(activity: MainActivity, retrogradeDb: RetrogradeDatabase) = GameInteractor(activity, retrogradeDb)

            @Provides
            fun settingsInteractor(activity: MainActivity) = SettingsInteractor(activity)
        }
    }
}
