/*
 * Runs one store download as background work. enqueueUniqueWork packs the game's id, ROM URL,
 * title, system and thumbnail into the input data and queues it under the game's unique name,
 * which GameDownloadMonitor watches. doWork streams the URL to a .part file, renames it, then
 * waits for the library insert before reporting success.
 */
package com.pelreno.lemuroid.app.shared.gamedownload

import android.content.Context
import android.net.Uri
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelreno.lemuroid.EmulatorApplication
import com.pelreno.lemuroid.app.mobile.extensions.insertIfNotExists
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.lib.library.db.entity.Game
import com.pelreno.lemuroid.lib.storage.DirectoriesManager
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Downloads a store game's ROM into the internal ROMs folder, named by the game's id, and records
 * the game in the library under that file name.
 */
class GameDownloadWork(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val gameId = inputData.getString(KEY_ID)!!
        val folder = DirectoriesManager(applicationContext).internalRomsDirectory
        // Writing to <id>.part first means the file named by the id appears only once complete, by
        // rename; for id g1, g1.part becomes g1.
        val partial = File(folder, "$gameId.part")
        return try {
            URL(inputData.getString(KEY_ROM)).openStream().use { input -> partial.outputStream().use { input.copyTo(it) } }
            val rom = File(folder, gameId)
            // renameTo reports failure by returning false; that is turned into an IOException here
            // so the partial file is deleted too.
            if (!partial.renameTo(rom)) throw IOException("Can't move the download to $rom")
            val game = Game(
                fileName = gameId,
                fileUri = Uri.fromFile(rom).toString(),
                title = inputData.getString(KEY_TITLE)!!,
                systemId = inputData.getString(KEY_SYSTEM)!!,
                coverFrontUrl = inputData.getString(KEY_THUMBNAIL)
            )
            (applicationContext as EmulatorApplication).retrogradeDb.gameDao().insertIfNotExists(game).blockingGet()
            Result.success()
        } catch (e: IOException) {
            // The partial file is removed so no half download stays, and the work ends failed
            // without retry.
            partial.delete()
            Result.failure()
        }
    }

    companion object {
        private const val KEY_ID = "id"
        private const val KEY_ROM = "rom"
        private const val KEY_TITLE = "title"
        private const val KEY_SYSTEM = "system"
        private const val KEY_THUMBNAIL = "thumbnail"

        /**
         * The same name is used by GameDownloadMonitor; for id g1 it is game_download_g1.
         */
        fun uniqueWorkName(gameId: String) = "game_download_$gameId"

        fun enqueueUniqueWork(context: Context, gameData: UIConfigService.Config.GameData) {
            // The system goes in as its dbname, the value doWork writes into Game.systemId.
            val input = Data.Builder()
                .putString(KEY_ID, gameData.id)
                .putString(KEY_ROM, gameData.rom)
                .putString(KEY_TITLE, gameData.title)
                .putString(KEY_SYSTEM, gameData.systemId.dbname)
                .putString(KEY_THUMBNAIL, gameData.thumbnail)
                .build()
            val request = OneTimeWorkRequest.Builder(GameDownloadWork::class.java).setInputData(input).build()
            // KEEP ignores a new request while work of that name is still pending or running, so
            // repeated taps start only one download.
            WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName(gameData.id), ExistingWorkPolicy.KEEP, request)
        }
    }
}
