/*
 * Builds the home screen's Epoxy models from four pieces of state set by the update methods; each
 * update replaces one value and asks for a rebuild. A build shows an indexing title while the
 * library indexes, or the choose-folder view when all three game lists are empty. It then adds a
 * titled carousel for each non-empty list, in the order recent, favourites, discover.
 */
package com.pelreno.lemuroid.app.mobile.feature.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.CarouselModel_
import com.airbnb.epoxy.EpoxyController
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.extensions.px
import com.pelreno.lemuroid.app.mobile.feature.category.epoxyCategorySection
import com.pelreno.lemuroid.app.shared.GameInteractor
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.shared.settings.SettingsInteractor
import com.pelreno.lemuroid.lib.library.db.entity.Game

/**
 * The home list: recently played, favourite and never played games, each a carousel under its
 * section title, or, for an empty library, the way to choose the ROM folder.
 */
class EpoxyHomeController(
    private val gameInteractor: GameInteractor,
    private val settingsInteractor: SettingsInteractor,
    private val configService: UIConfigService,
    private val withoutUpgradeCard: Boolean
) : EpoxyController() {

    private var recentGames = emptyList<Game>()
    private var favoriteGames = emptyList<Game>()
    private var discoverGames = emptyList<Game>()
    private var libraryIndexingInProgress = false

    fun updateRecents(games: List<Game>) {
        recentGames = games
        requestModelBuild()
    }

    fun updateFavorites(games: List<Game>) {
        favoriteGames = games
        requestModelBuild()
    }

    fun updateDiscover(games: List<Game>) {
        discoverGames = games
        requestModelBuild()
    }

    fun updateLibraryIndexingInProgress(indexingInProgress: Boolean) {
        libraryIndexingInProgress = indexingInProgress
        requestModelBuild()
    }

    /**
     * Indexing and emptiness exclude each other, and carousels follow either way. So while
     * indexing with games already known, the indexing title sits above their carousels; with no
     * games, only the title or the empty view appears.
     */
    override fun buildModels() {
        if (libraryIndexingInProgress) {
            epoxyCategorySection {
                id("indexing")
                titleId(R.string.text_indexing)
            }
        } else if (recentGames.isEmpty() && favoriteGames.isEmpty() && discoverGames.isEmpty()) {
            // A null download link from the config is handed on as an empty string.
            EpoxyEmptyView_()
                .id("empty")
                .onChooseFolder(View.OnClickListener { settingsInteractor.changeLocalStorageFolder(configService.downloadLink.orEmpty()) })
                .addTo(this)
        }
        addCarousel("recent", R.string.text_recent_games, recentGames)
        addCarousel("favorites", R.string.text_favorite_games, favoriteGames)
        addCarousel("discover", R.string.text_discover_games, discoverGames)
    }

    private fun addCarousel(id: String, titleId: Int, games: List<Game>) {
        if (games.isEmpty()) return
        epoxyCategorySection {
            // Prefixed ids keep a section's title and its carousel apart, for example title_recent
            // and carousel_recent. A game's id needs to be unique only inside its own carousel, so
            // the same game can sit in both recent and favourites.
            id("title_$id")
            titleId(titleId)
        }
        CarouselModel_()
            .id("carousel_$id")
            .models(games.map { EpoxyGameView_().id(it.id).game(it).gameInteractor(gameInteractor) })
            .addTo(this)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // With no upgrade card above it, the list keeps a gap under the screen's top edge.
        if (withoutUpgradeCard) recyclerView.setPadding(0, 12.px.toInt(), 0, 0)
    }
}
