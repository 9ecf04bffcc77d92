/*
 * Handles the store screen's game actions: buying through the in-app purchase client, queuing
 * downloads (optionally after a rewarded ad), checking downloaded and rated state, and launching
 * games. playGame finds the stored Game by file name and passes it to onGamePlay, which launches
 * it directly for pro users or after an interstitial, then records the play time and posts a
 * continue-playing notification. Rated ids live in a string set in the store_games preferences,
 * written by the rate popup and read by isRatedGame.
 */
package com.pelreno.lemuroid.app.mobile.feature.store

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.Toast
import com.apps.android.library.iab.client.IAPClient
import com.apps.library.auto.notification.library.AutoNotificationManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.ads.RewardedModules
import com.pelreno.lemuroid.app.mobile.extensions.goStore
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.shared.game.GameLauncherActivity
import com.pelreno.lemuroid.app.shared.gamedownload.GameDownloadWork
import com.pelreno.lemuroid.app.utils.interstitial.InterstitialHelper
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.get
import com.pelreno.lemuroid.app.utils.prefs.isPro
import com.pelreno.lemuroid.app.utils.prefs.prefs
import com.pelreno.lemuroid.app.utils.prefs.put
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import com.pelreno.lemuroid.lib.library.db.dao.updateAsync
import com.pelreno.lemuroid.lib.library.db.entity.Game
import com.pelreno.lemuroid.lib.storage.DirectoriesManager
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit

class StoreGameInteractor(
    private val activity: Activity,
    private val retrogradeDb: RetrogradeDatabase,
    private val iapClient: IAPClient,
    private val interstitialHelper: InterstitialHelper,
    private val rewardedModules: RewardedModules
) {

    /**
     * Resolved on first use; isDownloaded treats a game as downloaded when a file named exactly
     * after its id exists here.
     */
    private val downloadedFolder by lazy { DirectoriesManager(activity.baseContext).internalRomsDirectory }

    companion object {
        const val PREFS_STORE_GAMES_NAME = "store_games"
        const val KEY_RATED_GAME_ID = "rated_game_id"
    }

    /**
     * Read-modify-write of the rated-id set; an id already present causes no write.
     */
    private fun saveRatedGameId(gameId: String) {
        val prefs = prefs(activity, PREFS_STORE_GAMES_NAME)
        val set = prefs.get(KEY_RATED_GAME_ID, mutableSetOf<String>())
        if (!set.contains(gameId)) {
            set.add(gameId)
            prefs.put(KEY_RATED_GAME_ID, set)
        }
    }

    // Stores the play time one second after the launch.
    private fun updateGamePlayedTimestamp(game: Game) {
        // The timestamp is taken when this method runs, not when the timer fires, so the delay
        // only postpones the database write.
        Completable.timer(1, TimeUnit.SECONDS)
            .andThen(retrogradeDb.gameDao().updateAsync(game.copy(lastPlayedAt = System.currentTimeMillis())))
            .subscribe()
    }

    /**
     * gameData.price must be non-null, since the !! throws before the purchase flow opens; the
     * flow's result goes straight to onSuccess.
     */
    fun buyGame(gameData: UIConfigService.Config.GameData, onSuccess: (isSuccess: Boolean) -> Unit) {
        iapClient.launchPurchaseFlow(gameData.id, gameData.title, gameData.price!!, activity, { isSuccess ->
            onSuccess(isSuccess)
        })
    }

    fun downloadGame(gameData: UIConfigService.Config.GameData) {
        Toast.makeText(activity, R.string.text_game_downloading, Toast.LENGTH_SHORT).show()
        GameDownloadWork.enqueueUniqueWork(activity, gameData)
    }

    fun isDownloaded(gameId: String): Boolean {
        return File(downloadedFolder, gameId).exists()
    }

    fun isRatedGame(gameId: String): Boolean {
        val prefs = prefs(activity, PREFS_STORE_GAMES_NAME)
        // A missing preference yields the empty default, so an unknown id reports false.
        val set = prefs.get(KEY_RATED_GAME_ID, mutableSetOf<String>())
        return set.contains(gameId)
    }

    fun onGamePlay(
        game: Game
    ) {
        if (Preferences.default.isPro()) {
            GameLauncherActivity.launchGame(activity, game, true, false)
            updateGamePlayedTimestamp(game)
            AutoNotificationManager.updateData(
                game.id.toString(),
                activity.getString(R.string.text_continue_playing_your_game),
                game.title,
                game.coverFrontUrl ?: "",
                "emulator://game/${game.id}",
                -1
            )
        } else {
            Timber.d("ShowAd")
            // The launch waits for the ad helper to call this block.
            interstitialHelper.showAd(activity, {
                GameLauncherActivity.launchGame(activity, game, true, false)
                updateGamePlayedTimestamp(game)
                AutoNotificationManager.updateData(
                    game.id.toString(),
                    activity.getString(R.string.text_continue_playing_your_game),
                    game.title,
                    game.coverFrontUrl ?: "",
                    "emulator://game/${game.id}",
                    -1
                )
            })
        }
    }

    @SuppressLint("CheckResult")
    fun playGame(gameData: UIConfigService.Config.GameData) {
        // Games are matched by file name against the store id. The query runs on the IO scheduler
        // and the result arrives on the main thread because onGamePlay starts an activity and may
        // show an ad. An empty result launches nothing, and errors are only printed.
        retrogradeDb.gameDao()
            .selectByFileName(gameData.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    it.firstOrNull()?.let { game ->
                        onGamePlay(game)
                    }
                },
                { it.printStackTrace() }
            )
    }

    fun showRatePopup(gameId: String) {
        // The game is marked rated as soon as the positive button is tapped, before the store page
        // opens, so isRatedGame returns true whether or not a rating is left; cancel just closes
        // the dialog.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.text_review_and_rate_us)
            .setMessage(R.string.text_review_and_rate_us_5_star)
            .setPositiveButton(R.string.text_review_and_rate_now) { dialog, which ->
                saveRatedGameId(gameId)
                activity.goStore("com.example.emulator")
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun showRewardedAndDownload(gameData: UIConfigService.Config.GameData) {
        // Both callbacks start the download, so it is queued whichever one the rewarded module
        // invokes.
        rewardedModules.show(activity, { downloadGame(gameData) }, {
            downloadGame(gameData)
        }, null)
    }
}
