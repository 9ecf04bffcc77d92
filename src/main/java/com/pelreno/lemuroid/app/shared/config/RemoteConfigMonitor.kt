/*
 * Exposes the app-wide config service's fetch-in-progress state; the cast needs the application to
 * be EmulatorApplication, already past onCreate's injection.
 */
package com.pelreno.lemuroid.app.shared.config

import android.content.Context
import androidx.lifecycle.LiveData
import com.pelreno.lemuroid.EmulatorApplication

/** True while the app's config service is fetching the remote config. */
class RemoteConfigMonitor(context: Context) {
    val liveData: LiveData<Boolean> = (context.applicationContext as EmulatorApplication).configService.fetchInProgress
}
