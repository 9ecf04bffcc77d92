/*
 * Exposes all games as a paged LiveData list built from the game DAO, with a Factory that passes
 * the database into the ViewModel's constructor.
 */
package com.pelreno.lemuroid.app.mobile.feature.roms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.LiveData
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import com.pelreno.lemuroid.lib.library.db.entity.Game
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

class RomsViewModel(retrogradeDb: RetrogradeDatabase) : ViewModel() {

    /**
     * Built once per ViewModel with pages of 20 items, so it survives configuration changes of the
     * fragment.
     */
    val games: LiveData<PagedList<Game>> = LivePagedListBuilder(retrogradeDb.gameDao().selectAllSortLastPlayedAt(), 20).build()

    class Factory(val retrogradeDb: RetrogradeDatabase) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds RomsViewModel, so the unchecked cast holds only
            // when that class is requested.
            return RomsViewModel(retrogradeDb) as T
        }
    }
}
