/*
 * Maps the UI config live data into the store's free-game and game-package lists and exposes the
 * remote-config fetch flag for the screen; Factory supplies the context and config service it
 * needs.
 */
package com.pelreno.lemuroid.app.mobile.feature.store

import android.content.Context
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelreno.lemuroid.app.shared.config.RemoteConfigMonitor
import com.pelreno.lemuroid.app.shared.config.UIConfigService

class StoreViewModel(
    appContext: Context,
    configService: UIConfigService
) : ViewModel() {

    /**
     * Both lists are null while the config value is null.
     */
    val freeGames = Transformations.map(configService.liveData) { it?.freeGames }
    val packageGames = Transformations.map(configService.liveData) { it?.gamePackage }
    val fetchRemoteInProgress = RemoteConfigMonitor(appContext).liveData

    class Factory(
        private val appContext: Context,
        private val configService: UIConfigService
    ) : ViewModelProvider.Factory {

        /**
         * Returns a StoreViewModel whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return StoreViewModel(appContext, configService) as T
        }
    }
}
