/*
 * Builds the home screen: a RecyclerView driven by an Epoxy controller that is fed recent,
 * favorite and discover games and the library-indexing flag from HomeViewModel LiveData. onAttach
 * injects the Dagger fields. onViewCreated then creates the controller, attaches its adapter and
 * registers the fragment as a build listener, so the progress layout moves from loading to content
 * once a build finishes. For users who are not pro, it also adds a banner slot filled by an ad
 * loader, an optional upgrade card and an optional internal store ad card. A successful one-off
 * purchase is reported through the config service before the user is asked to restart.
 */
package com.pelreno.lemuroid.app.mobile.feature.home

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.OnModelBuildFinishedListener
import com.airbnb.epoxy.Carousel
import com.airbnb.epoxy.DiffResult
import com.apps.library.superad.banner.BannerAd
import com.bumptech.glide.Glide
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.lifecycle.ownRx
import com.pelreno.lemuroid.app.mobile.extensions.px
import com.pelreno.lemuroid.app.mobile.extensions.goStore
import com.pelreno.lemuroid.app.shared.GameInteractor
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.shared.settings.SettingsInteractor
import com.pelreno.lemuroid.app.utils.iap.IapUtils
import com.pelreno.lemuroid.app.utils.interstitial.InterstitialHelper
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.isPro
import com.pelreno.lemuroid.app.utils.subscription.SubscriptionUtils
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import com.vlonjatg.progressactivity.ProgressFrameLayout
import androidx.core.view.isVisible
import io.reactivex.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import androidx.lifecycle.Observer
import dagger.android.support.AndroidSupportInjection
import com.ss.library.ad.admob.AdmobBanner
import com.ss.library.ad.core.ContentAction
import com.ss.library.ad.core.loader.BannerLoader
import com.ss.library.ad.ironsource.IronSourceBanner

class HomeFragment : Fragment(), OnModelBuildFinishedListener {

    @Inject
    lateinit var retrogradeDb: RetrogradeDatabase

    @Inject
    lateinit var gameInteractor: GameInteractor

    @Inject
    lateinit var settingsInteractor: SettingsInteractor

    @Inject
    lateinit var configService: UIConfigService

    @Inject
    lateinit var interstitialHelper: InterstitialHelper

    @Inject
    lateinit var subscriptionUtils: SubscriptionUtils

    /**
     * Lazy, so requireContext is called only on the first purchase, when the fragment is attached.
     */
    private val payment: IapUtils by lazy { IapUtils.getInstance(requireContext()) }

    private lateinit var pagingController: EpoxyHomeController

    private lateinit var homeViewModel: HomeViewModel

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so the injected fields are set before any later
        // lifecycle callback reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        pagingController.removeModelBuildListener(this)
    }

    override fun onModelBuildFinished(result: DiffResult) {
        // This runs after every model build, not only the first one, and also after the view is
        // gone, since the listener is removed only in onDestroy.
        view?.findViewById<ProgressFrameLayout>(R.id.progress_bar)?.showContent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Pro status is read once per view creation, so the ad and upsell views added here stay
        // until the view is created again.
        if (!Preferences.default.isPro()) {
            initialBanner()
            if (configService.isEnableBuyPro) {
                LayoutInflater.from(requireContext()).inflate(R.layout.layout_upgrade_pro_version, null, false).apply {
                    Glide.with(this).load(R.drawable.hot).into(findViewById<ImageView>(R.id.image_icon))
                    setOnClickListener {
                        // isEnableUpgrade chooses between the subscription purchase and the
                        // one-off flow in buyPro.
                        if (configService.isEnableUpgrade) {
                            buyProSubscription()
                        } else {
                            buyPro()
                        }
                    }
                    // The card goes in at index 0 of layout_wrapper. initialInternalAdConfig later
                    // inserts at index 0 too, so when both exist the internal ad sits above this
                    // card.
                    requireView().findViewById<LinearLayout>(R.id.layout_wrapper).addView(this, 0)
                    // The view was inflated without a parent, so it has layout params only after
                    // addView gives it the LinearLayout's defaults, which are MarginLayoutParams.
                    // Moving this above addView would make the cast fail on null.
                    layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                        setMargins(12.px.toInt(), 12.px.toInt(), 12.px.toInt(), 12.px.toInt())
                    }
                }
            }
            initialInternalAdConfig()
        }

        // Loading stays visible until onModelBuildFinished calls showContent.
        requireView().findViewById<ProgressFrameLayout>(R.id.progress_bar).showLoading()

        val appContext = requireContext().applicationContext

        // The factory gets the application context rather than the fragment's, so the ViewModel,
        // which outlives this view, holds no Activity context.
        homeViewModel =
                ViewModelProvider(this, HomeViewModel.Factory(appContext, retrogradeDb))
                        .get(HomeViewModel::class.java)

        // This static call with null turns off snapping for every Epoxy Carousel in the process,
        // not only on this screen.
        Carousel.setDefaultGlobalSnapHelperFactory(null)

        // The last argument is true exactly when the upgrade card above was not added: the user is
        // pro, or buying pro is disabled in config.
        pagingController = EpoxyHomeController(
                gameInteractor, settingsInteractor, configService,
                Preferences.default.isPro() || !configService.isEnableBuyPro
        )

        requireView().findViewById<RecyclerView>(R.id.home_recyclerview).apply {
            adapter = pagingController.adapter
        }
        pagingController.addModelBuildListener(this)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // controller gets data only while its RecyclerView exists.
        homeViewModel.getRecentGames().observe(
                viewLifecycleOwner,
                Observer {
                    pagingController.updateRecents(it)
                }
        )

        homeViewModel.getFavoriteGames().observe(
                viewLifecycleOwner,
                Observer {
                    pagingController.updateFavorites(it)
                }
        )

        homeViewModel.getDiscoverGames().observe(
                viewLifecycleOwner,
                Observer {
                    pagingController.updateDiscover(it)
                }
        )

        homeViewModel.getIndexingInProgress().observe(
                viewLifecycleOwner,
                Observer {
                    pagingController.updateLibraryIndexingInProgress(it)
                }
        )

        // Each non-null config emission schedules a rebuild 500 ms later. A new delayed request
        // cancels a pending one, so a burst of emissions gives a single build.
        configService.liveData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                pagingController.requestDelayedModelBuild(500)
            }
        })
    }

    private fun buyProSubscription() {
        // When the fragment is detached, no purchase starts and nothing is shown.
        context?.let {
            subscriptionUtils.makePurchase(this, it)
        }

    }

    private fun buyPro() {
        // App name and country code are read before the flow starts, and the success callback
        // reports these values.
        val appName = requireContext().getString(R.string.app_name)
        val countryCode = configService.location.countryCode
        payment.launchPurchaseFlow(requireContext(), configService.payPalIapPrice, object : IapUtils.IapUtilsListener {
            override fun recoverPro() {
                // Both a recovered and a new purchase clear the interstitial helper before the
                // restart prompt. A failed buy does nothing.
                interstitialHelper.clear()
                activity?.let { payment.showRequestRestart(it) }
            }

            override fun resultBuy(isSuccess: Boolean, price: Float, type: String) {
                if (isSuccess) {
                    interstitialHelper.clear()
                    // The restart prompt waits for the report to finish and runs on the main
                    // thread. An error only prints the stack trace, with no prompt. The price is
                    // sent with a dollar sign, so 4.99 becomes "$4.99".
                    ownRx(
                            configService.sendMessageSlack(
                                    appName,
                                    "Pro Version$type",
                                    IapUtils.getProductId(requireContext()),
                                    "$$price",
                                    "Paypal",
                                    countryCode
                            )
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            {
                                                activity?.let { payment.showRequestRestart(it) }
                                            },
                                            { it.printStackTrace() }
                                    )
                    )
                }
            }
        })
    }

    private fun initialBanner() {
        // The container is shown before loading starts, and the placeholder image fills it until
        // an ad view arrives.
        with(requireView().findViewById<LinearLayout>(R.id.layout_banner)) {
            visibility = View.VISIBLE
        }
        with(Glide.with(this)) {
            load(R.drawable.content_placeholder_for_banner)
                    .into(requireView().findViewById<ImageView>(R.id.placeholder_banner))
        }

        loadBanner()
    }

    @SuppressLint("AutoDispose")
    private fun loadBanner() {
        val loadSuperAd: (Context) -> Unit = {
            val bannerAd = BannerAd(it)

            bannerAd.setListener(object : BannerAd.BannerListener {
                override fun onShow() {}

                override fun onReady(view: View) {
                    if (requireView().findViewById<LinearLayout>(R.id.layout_banner)?.childCount == 2) {
                        //show after ready images
                        requireView().findViewById<ImageView>(R.id.placeholder_banner).apply {
                            visibility = View.GONE
                        }
                        requireView().findViewById<LinearLayout>(R.id.layout_banner).addView(view, 0)
                    }
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                    requireView().findViewById<LinearLayout>(R.id.layout_banner).visibility = View.GONE
                }
            })

            bannerAd.prepare()
        }

        val bannerLoader = BannerLoader(
                AdmobBanner(requireContext().getString(R.string.admob_banner)),
                IronSourceBanner(requireContext().getString(R.string.ironsource_banner))
        ).apply {

            onInit(viewLifecycleOwner)

            onAdActionListener(object : ContentAction {
                override fun onAction() {
                    // The ad is added only while the container holds exactly two children. The
                    // first insert raises the count to three, so a later callback adds nothing.
                    // The ad goes in at index 0 and the placeholder is hidden.
                    if (requireView().findViewById<LinearLayout>(R.id.layout_banner)?.childCount == 2) {
                        //show after ready images
                        requireView().findViewById<ImageView>(R.id.placeholder_banner)?.apply {
                            isVisible = false
                        }
                        requireView().findViewById<LinearLayout>(R.id.layout_banner)?.addView(this@apply.bannerView, 0)
                    }
                }
            })

            onAdFailedListener(object : ContentAction {
                override fun onAction() {
                    // On failure the whole container is hidden, placeholder included.
                    requireView().findViewById<LinearLayout>(R.id.layout_banner)?.let {
                        it.isVisible = false
                    }
                }
            })
        }

        bannerLoader.load(requireContext())
    }

    private fun initialInternalAdConfig() {
        // Nothing is added when no internal ad comes back for the user's country code.
        configService.getInternalAd(configService.location.countryCode)?.let { internalAd ->
            LayoutInflater.from(requireContext()).inflate(R.layout.layout_internal_ad, null, false).apply {
                findViewById<TextView>(R.id.text_title).apply {
                    text = internalAd.title
                }
                // The card and its call-to-action button open the same store link.
                setOnClickListener { it.context.goStore(internalAd.uri) }
                findViewById<TextView>(R.id.text_call_to_action).setOnClickListener { it.context.goStore(internalAd.uri) }
            }.also {
                requireView().findViewById<LinearLayout>(R.id.layout_wrapper).addView(it, 0)
                // This uses the same index-0 insert and post-addView cast as the upgrade card. The
                // bottom margin is zero here, against 12 on the upgrade card.
                it.layoutParams = (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    setMargins(12.px.toInt(), 12.px.toInt(), 12.px.toInt(), 0.px.toInt())
                }
            }
        }
    }

    /**
     * Empty Dagger module nested in the fragment; it declares no bindings itself.
     */
    @dagger.Module
    class Module
}
