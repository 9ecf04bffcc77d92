/*
 * Reduces the WorkInfo list of a game's unique download work to the state of its last entry. An
 * empty list, before any download is queued, sets no value, so observers see nothing until one
 * exists.
 */
package com.pelreno.lemuroid.app.shared.gamedownload

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager

object GameDownloadMonitor {
    /** The state of the game's latest download work. */
    fun getLiveData(context: Context, gameId: String): LiveData<WorkInfo.State> {
        val works = WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData(GameDownloadWork.uniqueWorkName(gameId))
        return MediatorLiveData<WorkInfo.State>().apply {
            addSource(works) { infos -> infos.lastOrNull()?.let { value = it.state } }
        }
    }
}
