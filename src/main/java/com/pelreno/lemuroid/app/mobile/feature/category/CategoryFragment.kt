/*
 * Shows the store as an Epoxy list fed by StoreViewModel. The view model's free-game and package
 * LiveData fill StoreController's two lists, and each change asks for a rebuild that lays out a
 * title per section followed by one game view per entry. A StoreGameInteractor is built per view
 * from the IAP client, the interstitial helper and a rewarded ad loader. It is handed to every
 * game view and answers the downloaded and rated questions at build time, which is why onResume
 * requests a fresh build.
 */
package com.pelreno.lemuroid.app.mobile.feature.category

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import com.apps.android.library.iab.client.IAPClient
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.ads.RewardedModules
import com.pelreno.lemuroid.app.mobile.feature.store.StoreGameInteractor
import com.pelreno.lemuroid.app.mobile.feature.store.StoreViewModel
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.utils.interstitial.InterstitialHelper
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.isPro
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/**
 * The store: the config's free games and a section per package, each game with its action.
 */
class CategoryFragment : Fragment() {

    @Inject
    lateinit var retrogradeDb: RetrogradeDatabase

    @Inject
    lateinit var configService: UIConfigService

    @Inject
    lateinit var interstitialHelper: InterstitialHelper

    private lateinit var controller: StoreController

    /**
     * Injection runs before super.onAttach so the fields are set before anything later in the
     * lifecycle. The injector comes from the host, and only MainActivity's module contributes one
     * for this fragment.
     */
    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view creation makes a new rewarded ad loader, initialized and already loading an
        // ad, for the interactor to hold.
        val rewardedModules = RewardedModules(getString(R.string.admob_rewarded)).apply {
            initialize(requireContext())
            loadAd(requireContext())
        }
        val storeGameInteractor = StoreGameInteractor(
            requireActivity(), retrogradeDb, IAPClient.getInstance(requireContext()), interstitialHelper, rewardedModules
        )
        controller = StoreController(storeGameInteractor)
        view.findViewById<RecyclerView>(R.id.recycler_view_category).adapter = controller.adapter

        // The view model is scoped to the fragment, so it outlives a re-created view; the factory
        // gets the application context, not the activity.
        val storeViewModel = ViewModelProvider(this, StoreViewModel.Factory(requireContext().applicationContext, configService))
            .get(StoreViewModel::class.java)
        // A null value counts as empty: the free games title still shows, with nothing under it.
        storeViewModel.freeGames.observe(viewLifecycleOwner) {
            controller.freeGames = it.orEmpty()
            controller.requestModelBuild()
        }
        storeViewModel.packageGames.observe(viewLifecycleOwner) {
            controller.packages = it.orEmpty()
            controller.requestModelBuild()
        }
        storeViewModel.fetchRemoteInProgress.observe(viewLifecycleOwner) {
            view.findViewById<ProgressBar>(R.id.progress_store).isVisible = it
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the store or a download, the rated and downloaded states are read again.
        controller.requestModelBuild()
    }

    private class StoreController(private val storeGameInteractor: StoreGameInteractor) : EpoxyController() {
        var freeGames = emptyList<UIConfigService.Config.GameData>()
        var packages = emptyList<UIConfigService.Config.GamePackage>()

        override fun buildModels() {
            // The pro state is read once per build, so every game view in one build shows the same
            // value.
            val isPro = Preferences.default.isPro()
            epoxyCategorySection {
                id("free_games")
                titleId(R.string.text_free_games)
            }
            // Game models are keyed by section and game id, so a game listed both free and in
            // package p gets two distinct ids: (free_games, g1) and (p, g1).
            freeGames.forEach { addGame("free_games", it, isPro) }
            packages.forEach { gamePackage ->
                epoxyCategorySection {
                    id(gamePackage.id)
                    title(gamePackage.title)
                }
                gamePackage.list.forEach { addGame(gamePackage.id, it, isPro) }
            }
        }

        private fun addGame(section: String, game: UIConfigService.Config.GameData, isPro: Boolean) {
            val interactor = storeGameInteractor
            epoxyCategoryGameView {
                id(section, game.id)
                gameData(game)
                storeGameInteractor(interactor)
                downloaded(interactor.isDownloaded(game.id))
                // The rate prompt shows only when the config sets rateUs to true (null counts as
                // false) and the interactor has not recorded the game as rated.
                rateUs(game.rateUs == true && !interactor.isRatedGame(game.id))
                (this as EpoxyCategoryGameView)._isPro = isPro
            }
        }
    }
}
