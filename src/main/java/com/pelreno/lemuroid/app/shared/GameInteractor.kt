/*
 * Carries out game actions for a screen. Playing opens GameLauncherActivity with save loading on
 * and leanback off, then stores the play time. Favouriting stores a copy with the new flag. Both
 * database writes are subscriptions with no callbacks.
 */
package com.pelreno.lemuroid.app.shared

import android.app.Activity
import com.pelreno.lemuroid.app.shared.game.GameLauncherActivity
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import com.pelreno.lemuroid.lib.library.db.dao.updateAsync
import com.pelreno.lemuroid.lib.library.db.entity.Game

class GameInteractor(private val activity: Activity, private val retrogradeDb: RetrogradeDatabase) {

    fun onGamePlay(game: Game) {
        GameLauncherActivity.launchGame(activity, game, true, false)
        retrogradeDb.gameDao().updateAsync(game.copy(lastPlayedAt = System.currentTimeMillis())).subscribe()
    }

    fun onFavoriteToggle(game: Game, isFavorite: Boolean) {
        retrogradeDb.gameDao().updateAsync(game.copy(isFavorite = isFavorite)).subscribe()
    }
}
