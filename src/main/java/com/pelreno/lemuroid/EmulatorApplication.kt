/*
 * Starts the process: Preferences is readied, Dagger injects the database and config service, then
 * the notification and ad SDKs start. The component is the app-wide singleton graph, built by its
 * generated factory from the application itself. The module binds that instance as Context, gives
 * one config service, interstitial helper, subscription helper and Room database per process, and
 * adds injectors for the splash and main screens. Other code reaches retrogradeDb and
 * configService by casting the application, so they exist only once onCreate has run.
 */
package com.pelreno.lemuroid

import android.content.Context
import androidx.room.Room
import androidx.work.Configuration
import com.apps.library.auto.notification.library.AutoNotificationManager
import com.pelreno.lemuroid.app.mobile.components.ads.admob.AdmobInitializeHelper
import com.pelreno.lemuroid.app.mobile.components.ads.fb.AudienceNetworkInitializeHelper
import com.pelreno.lemuroid.app.mobile.feature.main.MainActivity
import com.pelreno.lemuroid.app.mobile.feature.splash.SplashActivity
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.utils.interstitial.InterstitialHelper
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.subscription.SubscriptionUtils
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import dagger.Component
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjector
import dagger.android.ContributesAndroidInjector
import dagger.android.DaggerApplication
import dagger.android.support.AndroidSupportInjectionModule
import javax.inject.Inject
import javax.inject.Singleton

class EmulatorApplication : DaggerApplication(), Configuration.Provider {

    @Inject
    lateinit var retrogradeDb: RetrogradeDatabase

    @Inject
    lateinit var configService: UIConfigService

    override fun onCreate() {
        // Preferences is set up before super.onCreate because DaggerApplication injects the fields
        // there, so any object built during that injection can already read it.
        Preferences.init(this)
        super.onCreate()
        AutoNotificationManager.init(this)
        AdmobInitializeHelper.initialize(this)
        AudienceNetworkInitializeHelper.initialize(this)
    }

    override fun applicationInjector(): AndroidInjector<out DaggerApplication> =
        DaggerEmulatorApplicationComponent.factory().create(this)

    /**
     * WorkManager takes this configuration when it initializes through the provider. With no
     * worker factory set, workers such as GameDownloadWork are built from their (Context,
     * WorkerParameters) constructor.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}

@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, EmulatorApplicationModule::class])
interface EmulatorApplicationComponent : AndroidInjector<EmulatorApplication> {
    @Component.Factory
    interface Factory : AndroidInjector.Factory<EmulatorApplication>
}

@Module
abstract class EmulatorApplicationModule {
    @ContributesAndroidInjector
    abstract fun splashActivity(): SplashActivity

    /**
     * MainActivity's injector carries its own module, which contributes the fragment injectors, so
     * those fragments get their injector from MainActivity.
     */
    @ContributesAndroidInjector(modules = [MainActivity.Module::class])
    abstract fun mainActivity(): MainActivity

    companion object {
        @Provides
        fun context(app: EmulatorApplication): Context = app

        @Provides
        @Singleton
        fun configService(context: Context) = UIConfigService(context)

        @Provides
        @Singleton
        fun interstitialHelper() = InterstitialHelper()

        @Provides
        @Singleton
        fun subscriptionUtils(context: Context, configService: UIConfigService) = SubscriptionUtils(context, configService)

        @Provides
        @Singleton
        fun retrogradeDb(context: Context) =
            Room.databaseBuilder(context, RetrogradeDatabase::class.java, RetrogradeDatabase.DB_NAME).build()
    }
}
