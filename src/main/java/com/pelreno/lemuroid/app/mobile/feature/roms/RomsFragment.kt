/*
 * Shows the library's games as a vertical paged list and, for users who are not pro, a banner and
 * an optional internal ad. Dagger fills the three injected fields in onAttach, before
 * onViewCreated wires the buttons, builds the ViewModel from the database and feeds its paged
 * LiveData into the adapter. The list's scroll position is saved in onSaveInstanceState under one
 * bundle key. It is read back into layoutManagerState in onViewStateRestored and applied to the
 * layout manager there. The banner area starts with a placeholder image, which loadBanner swaps
 * for the loaded ad view or hides on failure.
 */
package com.pelreno.lemuroid.app.mobile.feature.roms

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.library.superad.banner.BannerAd
import com.bumptech.glide.Glide
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.extensions.goStore
import com.pelreno.lemuroid.app.mobile.extensions.openWebPage
import com.pelreno.lemuroid.app.mobile.extensions.px
import com.pelreno.lemuroid.app.mobile.feature.category.CategoryFragment
import com.pelreno.lemuroid.app.mobile.feature.games.GamesFragment
import com.pelreno.lemuroid.app.mobile.shared.GamesAdapter
import com.pelreno.lemuroid.app.shared.GameInteractor
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.isPro
import com.pelreno.lemuroid.lib.library.MetaSystemID
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import androidx.core.view.isVisible
import com.pelreno.lemuroid.app.utils.fragment.push
import com.ss.library.ad.admob.AdmobBanner
import com.ss.library.ad.core.ContentAction
import com.ss.library.ad.core.loader.BannerLoader
import com.ss.library.ad.ironsource.IronSourceBanner
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

class RomsFragment : Fragment() {

    class Module

    @Inject
    lateinit var gameInteractor: GameInteractor

    @Inject
    lateinit var retrogradeDb: RetrogradeDatabase

    @Inject
    lateinit var configService: UIConfigService

    /**
     * Assigned in onViewCreated; because it is lateinit, reading it before then throws.
     */
    private lateinit var romsViewModel: RomsViewModel
    /**
     * Null until the first view is created; it is set alongside the local adapter in
     * onViewCreated.
     */
    private var gamesAdapter: GamesAdapter? = null
    /**
     * Scroll state read from the saved bundle, or null when nothing was saved;
     * restoreRecyclerViewState applies it.
     */
    private var layoutManagerState: Parcelable? = null

    /**
     * Shows the banner container, fills its placeholder image through Glide and then starts
     * loading, so the placeholder stays visible until a banner arrives or loading fails.
     */
    private fun initialBanner() {
        val layoutBanner = requireView().findViewById<LinearLayout>(R.id.layout_banner)
        layoutBanner.visibility = View.VISIBLE

        Glide.with(this).load(R.drawable.content_placeholder_for_banner)
            .into(requireView().findViewById<ImageView>(R.id.placeholder_banner))

        loadBanner()
    }

    private fun initialInternalAdConfig() {
        // Does nothing when the config service has no internal ad for the current country code.
        configService.getInternalAd(configService.location.countryCode)?.let { config ->
            val viewAd = LayoutInflater.from(requireContext()).inflate(R.layout.layout_internal_ad, null, false)
            viewAd.findViewById<TextView>(R.id.text_title).text = config.title
            // The whole card and its call-to-action text both open the same configured store uri.
            viewAd.setOnClickListener { view: View ->
                view.context.goStore(config.uri)
            }
            viewAd.findViewById<TextView>(R.id.text_call_to_action).setOnClickListener { view: View ->
                view.context.goStore(config.uri)
            }
            // Index 1 places the ad right after the wrapper's first child. Adding it makes the
            // wrapper generate default layout params, which the margin cast below depends on.
            requireView().findViewById<LinearLayout>(R.id.layout_wrapper).addView(viewAd, 1)

            val layoutParams = viewAd.layoutParams as ViewGroup.MarginLayoutParams
            // Sets left, top and right margins of 12 through the px extension, with no bottom
            // margin.
            layoutParams.setMargins(12.px.toInt(), 12.px.toInt(), 12.px.toInt(), 0.px.toInt())
            viewAd.layoutParams = layoutParams
        }
    }

    @SuppressLint("AutoDispose")
    private fun loadBanner() {
        fun loadSuperAd(context: Context) {
            BannerAd(context).apply {
                setListener(object : BannerAd.BannerListener {
                    override fun onError(error: Throwable) {
                        error.printStackTrace()
                        requireView().findViewById<LinearLayout>(R.id.layout_banner).visibility = View.GONE
                    }

                    override fun onReady(view: View) {
                        if (requireView().findViewById<LinearLayout>(R.id.layout_banner)?.childCount == 2) {
                            requireView().findViewById<ImageView>(R.id.placeholder_banner).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.layout_banner).addView(view, 0)
                        }
                    }

                    override fun onShow() {
                    }
                })
            }.prepare()
        }

        // Builds a loader over two banner sources whose unit ids come from string resources.
        // onInit ties it to the view lifecycle before the listeners are set and load is called.
        BannerLoader(
            AdmobBanner(requireContext().getString(R.string.admob_banner)),
            IronSourceBanner(requireContext().getString(R.string.ironsource_banner))
        ).apply {
            onInit(viewLifecycleOwner)
            // Replaces the placeholder with the loaded banner view
            onAdActionListener(object : ContentAction {
                override fun onAction() {
                    // Passes only while the container holds its two starting children. Once the
                    // banner is inserted at index 0 the count becomes three, so a repeated
                    // callback adds nothing.
                    if (requireView().findViewById<LinearLayout>(R.id.layout_banner)?.childCount == 2) {
                        requireView().findViewById<ImageView>(R.id.placeholder_banner)?.let { it.isVisible = false }
                        requireView().findViewById<LinearLayout>(R.id.layout_banner)?.addView(this@apply.bannerView, 0)
                    }
                }
            })
            // Hides the banner area
            onAdFailedListener(object : ContentAction {
                override fun onAction() {
                    // Hides the whole container, placeholder included.
                    requireView().findViewById<LinearLayout>(R.id.layout_banner)?.let { it.isVisible = false }
                }
            })
            load(requireContext())
        }
    }

    override fun onAttach(context: Context) {
        // Injects before super.onAttach so the fields are set before any later lifecycle step
        // reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_roms, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after super. If the view is already gone, the safe calls store null under the key.
        outState.putParcelable(STATE_LAYOUT_MANAGER, view?.findViewById<RecyclerView>(R.id.recycler_view_roms)?.layoutManager?.onSaveInstanceState())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pro users get neither the banner nor the internal ad.
        if (!Preferences.default.isPro()) {
            initialBanner()
            initialInternalAdConfig()
        }

        // The direct download button shows only where the config reports country support.
        if (configService.isCountrySupport) {
            requireView().findViewById<ConstraintLayout>(R.id.button_direct_download).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.button_direct_download).visibility = View.GONE
        }

        // A null or empty download link hides the search button, so its click handler only runs
        // with a non-empty url.
        val url = configService.downloadLink
        requireView().findViewById<ConstraintLayout>(R.id.button_search).visibility =
            if (url.isNullOrEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }

        requireView().findViewById<ConstraintLayout>(R.id.button_direct_download).setOnClickListener {
            parentFragmentManager.push(CategoryFragment(), R.id.container_main, true)
        }

        requireView().findViewById<ConstraintLayout>(R.id.button_search).setOnClickListener {
            context?.openWebPage(url.orEmpty())
        }

        // The factory passes the database in. The provider returns the same ViewModel on later
        // calls for this fragment, so the paged list is not rebuilt.
        romsViewModel = ViewModelProvider(this, RomsViewModel.Factory(retrogradeDb)).get(RomsViewModel::class.java)

        val gamesAdapter = GamesAdapter(R.layout.layout_game_list, gameInteractor)
        this.gamesAdapter = gamesAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view_roms).apply {
            adapter = gamesAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed.
        romsViewModel.games.observe(
            viewLifecycleOwner,
            { gamesAdapter.submitList(it) }
        )
        // onViewStateRestored runs after this call and reapplies the state it reads from the
        // bundle.
        restoreRecyclerViewState()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Null on first creation, when no bundle exists.
        layoutManagerState = savedInstanceState?.getParcelable(STATE_LAYOUT_MANAGER)
        restoreRecyclerViewState()
    }

    /**
     * The safe call on layoutManager makes this do nothing when the recycler has none; requireView
     * throws if there is no view.
     */
    protected fun restoreRecyclerViewState() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view_roms)
            ?.layoutManager?.onRestoreInstanceState(layoutManagerState)
    }

    private fun navigateToGames(system: MetaSystemID) {
        // Flattens every system of the meta system into its database name for the games screen's
        // arguments.
        val systemIds = system.systemIDs.map { it.dbname }.toTypedArray()

        parentFragmentManager.push(GamesFragment.getInstance(systemIds), R.id.container_main, true)
    }

    companion object {
        /**
         * Bundle key used both to save and to restore the list's scroll state.
         */
        private const val STATE_LAYOUT_MANAGER = "key"
    }
}
