/*
 * Supplies the home screen's data as LiveData. It gives the game dao's recently played, favourite
 * and first unplayed games, each capped at CAROUSEL_MAX_ITEMS (10), and whether library indexing
 * is running, taken from WorkManager's infos for the indexing unique work. The queries are made
 * once, when the view model is built, so they outlive view re-creation.
 */
package com.pelreno.lemuroid.app.mobile.feature.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import com.pelreno.lemuroid.app.shared.library.LibraryIndexWork
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import com.pelreno.lemuroid.lib.library.db.entity.Game

class HomeViewModel(appContext: Context, retrogradeDb: RetrogradeDatabase) : ViewModel() {

    private val recentGames = retrogradeDb.gameDao().selectRecentlyPlayed(CAROUSEL_MAX_ITEMS)
    private val favoriteGames = retrogradeDb.gameDao().selectFavorites(CAROUSEL_MAX_ITEMS)
    private val discoverGames = retrogradeDb.gameDao().selectFirstUnplayed(CAROUSEL_MAX_ITEMS)
    /**
     * True while any work under that name is not finished (enqueued, blocked or running); an empty
     * list, before any indexing was queued, gives false.
     */
    private val indexingInProgress = Transformations.map(
        WorkManager.getInstance(appContext).getWorkInfosForUniqueWorkLiveData(LibraryIndexWork.UNIQUE_WORK_ID)
    ) { works -> works.any { !it.state.isFinished } }

    fun getRecentGames(): LiveData<List<Game>> = recentGames

    fun getFavoriteGames(): LiveData<List<Game>> = favoriteGames

    fun getDiscoverGames(): LiveData<List<Game>> = discoverGames

    fun getIndexingInProgress(): LiveData<Boolean> = indexingInProgress

    /**
     * Ignores the requested class and always builds a HomeViewModel, so it suits only that class.
     */
    class Factory(private val appContext: Context, private val retrogradeDb: RetrogradeDatabase) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(appContext, retrogradeDb) as T
    }

    companion object {
        const val CAROUSEL_MAX_ITEMS = 10
    }
}
