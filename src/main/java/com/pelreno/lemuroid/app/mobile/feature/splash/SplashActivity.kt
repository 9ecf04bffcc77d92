/*
 * Runs the launch screen and decides where the user goes after it. Control passes from onCreate to
 * initialActivity, then to loadData through the splash view's captcha callback, then to afterLoad.
 * afterLoad reaches startMainActivity directly, through checkPurchase's result or through loadAd's
 * ad callbacks. The zip in loadData discards the three fetched values, so afterLoad decides from
 * configService's properties. The splash view's skip button bypasses this chain and opens the main
 * screen at any point.
 */
package com.pelreno.lemuroid.app.mobile.feature.splash

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.apps.android.library.iab.client.IAPClient
import com.apps.library.splash.view.SplashView
import com.apps.library.superad.models.ConfigSuperAd
import com.bumptech.glide.load.engine.GlideException
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ss.library.ad.admob.AdmobInterstitial
import com.ss.library.ad.core.loader.InterstitialLoader
import com.ss.library.ad.ironsource.AdType
import com.ss.library.ad.ironsource.IronSourceAds
import com.ss.library.ad.ironsource.IronSourceInterstitial
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.ads.AdException
import com.pelreno.lemuroid.app.mobile.components.language.utils.LanguageUtils
import com.pelreno.lemuroid.app.mobile.components.lifecycle.ownRx
import com.pelreno.lemuroid.app.mobile.components.theme.ThemeUtils
import com.pelreno.lemuroid.app.mobile.extensions.getColorFromAttr
import com.pelreno.lemuroid.app.mobile.extensions.goStore
import com.pelreno.lemuroid.app.mobile.feature.main.MainActivity
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.utils.iap.IapUtils
import com.pelreno.lemuroid.app.utils.interstitial.InterstitialHelper
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.isPro
import dagger.android.AndroidInjection
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.sentry.SentryEvent
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import javax.inject.Inject

class SplashActivity : AppCompatActivity() {
    class Module

    /**
     * Injected in onCreate; every branch in afterLoad reads it.
     */
    @Inject
    lateinit var configService: UIConfigService

    @Inject
    lateinit var interstitialHelper: InterstitialHelper

    /**
     * Created on first use, which only happens in checkPurchase.
     */
    private val payment: IapUtils by lazy {
        IapUtils.getInstance(this)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Loads the saved locale right after the base context is attached, before onCreate
        // inflates any layout.
        LanguageUtils(this).loadLocale()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs first so the @Inject fields are set before anything below reads them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView, so the layout and the theme attribute read in
        // initialActivity resolve against the chosen theme.
        setTheme(ThemeUtils(this).getCurrentThemeId())
        setContentView(R.layout.activity_splash)

        initialActivity()
    }

    /**
     * Runs once loadData finishes, whether the fetch succeeded or failed. In testing mode it stops
     * with no navigation, leaving only the skip button. A forced update shows a dialog that cannot
     * be cancelled and stops here. Otherwise it sets up error reporting and the purchase client's
     * country, then sends pro users to the main screen. All other users go through checkPurchase
     * when in-app purchases are enabled, or straight to loadAd.
     */
    private fun afterLoad() {
        if (configService.isTesting) {
            return
        }
        if (configService.isEnableForceUpdate) {
            MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.text_title_force_update)
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_install_now) { _, _ ->
                        this@SplashActivity.goStore(
                                configService.packageIdForceUpdate
                        )
                        // The activity is finished after the store opens, so the user cannot
                        // return to a blocked splash screen.
                        finish()
                    }.show()
            return
        }
        setupSentry(configService.isEnableSentry)
        IAPClient.setCountryCode(configService.location.countryCode)

        if (Preferences.default.isPro()) {
            startMainActivity()
            return
        }

        if (configService.isEnableIap) {
            checkPurchase()
        } else {
            loadAd()
        }
    }

    /**
     * With a null or empty stored email there is nothing to verify, so it falls back to the ad.
     * Otherwise a true result opens the main screen and false shows the ad.
     */
    private fun checkPurchase(){
        val email = payment.getEmail()
        if (email.isNullOrEmpty()) {
            loadAd()
        } else {
            payment.checkPurchase(email) {
                if (it) {
                    startMainActivity()
                } else {
                    loadAd()
                }
            }
        }
    }

    /**
     * Does nothing when disabled. Otherwise it initialises error reporting with ANR and native
     * crash capture turned off.
     */
    private fun setupSentry(isEnable: Boolean) {
        if (!isEnable)
            return
        SentryAndroid.init(
                this
        ) { options: SentryAndroidOptions ->
            options.dsn = getString(R.string.sentry_dsn)
            options.isAnrEnabled = false
            options.isEnableNdk = false
            // Drop the event when its first exception is an ad or Glide error
            options.setBeforeSend { event: SentryEvent, _: Any? ->
                if (event.exceptions != null) {
                    for (exception in event.exceptions!!) {
                        // Exception types are compared with the class names ignoring case.
                        if (AdException::class.java.name.equals(
                                        exception.type!!,
                                        ignoreCase = true
                                ) ||
                                GlideException::class.java.name.equals(
                                        exception.type!!,
                                        ignoreCase = true
                                )
                        ) return@setBeforeSend null
                        break
                    }
                }
                // Returning the event keeps it; returning null from the callback drops it.
                event
            }
        }
    }

    @SuppressLint("AutoDispose")
    private fun initialActivity() {
        val splashView = findViewById<SplashView>(R.id.splash_view)
        splashView.setRootViewBackgroundColor(
                getColorFromAttr(R.attr.colorBackgroundBottomBar)
        )
        splashView.setContentTextColor(
                ContextCompat.getColor(
                        this,
                        android.R.color.white
                )
        )
        splashView.setImageIcon(R.mipmap.ic_launcher)
        splashView.setContentText(getString(R.string.text_updating_data))
        splashView.skipTimeDelay = 3000L
        // loadData is passed as a callback, so no configuration is fetched until the splash view
        // invokes it.
        splashView.showCaptchaView({ loadData() }, true)
        // Skipping opens the main screen without waiting for configs, purchase checks or ads.
        splashView.setOnSkipButtonPressed { startMainActivity() }
    }

    @SuppressLint("AutoDispose")
    private fun loadAd() {
        // Initialises three ad types on every call, although only the interstitial is used below.
        IronSourceAds.init(this, false, AdType.INTERSTITIAL, AdType.BANNER, AdType.REWARDED)

        val interstitialLoader = InterstitialLoader(
                AdmobInterstitial(getString(R.string.admob_interstitial)),
                IronSourceInterstitial(getString(R.string.ironsource_inters))
        )
        interstitialLoader.onInit(this)
        // When the loader reports an ad action, it shows the ad and records the time through
        // interstitialHelper.
        interstitialLoader.onAdActionListener {
            interstitialLoader.onShowAd(this)
            interstitialHelper.updateTime()
        }
        // Every ad outcome (closed, show failed or load failed) leads to the main screen once, so
        // the splash cannot stall on ads.
        interstitialLoader.onAdShowFailedListener { startMainActivity() }
        interstitialLoader.onAdClosedListener { startMainActivity() }
        interstitialLoader.onAdFailedListener { startMainActivity() }
        // Loading starts only after every listener is registered, so each outcome has a handler.
        interstitialLoader.load(this)
    }

    @SuppressLint("AutoDispose")
    private fun loadData() {
        val superAdConfig = configService.fetchSuperAdConfig(this)
        val config = configService
                .fetchConfig("https://config.example/json/emulator.json")
        val location = configService.fetchLocation()
        // The zip waits for all three sources and maps them to a constant. An error in any one of
        // them goes to the error branch instead.
        val disposable = Single.zip<ConfigSuperAd, UIConfigService.Config, UIConfigService.Location, Boolean>(
                superAdConfig,
                config,
                location
        ) { _, _, _ -> true }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ afterLoad() })
                { e ->
                    e.printStackTrace()
                    // A failed fetch still continues to afterLoad, so the splash does not stall on
                    // network errors.
                    afterLoad()
                }
        ownRx(disposable)
    }

    /**
     * Copies the launch intent's data and action into the main screen's intent, so whatever opened
     * the app reaches MainActivity. It then finishes the splash activity so it leaves the back
     * stack.
     */
    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.data = this.intent.data
        intent.action = this.intent.action
        startActivity(intent)
        finish()
    }
}
