package com.pelreno.lemuroid.app.mobile.feature.roms

import androidx.lifecycle.F
import androidx.lifecycle.G
import androidx.lifecycle.LiveData
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import com.pelreno.lemuroid.lib.library.db.entity.Game
import d.s.e_2
import d.s.g_2

class RomsViewModel(retrogradeDb: RetrogradeDatabase) : F() {

    /**
     * Games come sorted by last played time; 20 is passed with the query.
     */
    val games: LiveData<g_2<Game>> = e_2(retrogradeDb.gameDao().selectAllSortLastPlayedAt(), 20).a()

    class Factory(val retrogradeDb: RetrogradeDatabase) : G.b {
        @Suppress("UNCHECKED_CAST")
        override fun <T : F> create(modelClass: Class<T>): T {
            return RomsViewModel(retrogradeDb) as T
        }
    }
}
