/*
 * Scans the ROM folder saved in the default preferences and inserts a games row for each file
 * whose lowercased extension maps to a GameSystem. doWork turns the saved URI into a DocumentFile
 * root, then index walks that root depth first with one GameDao for the whole tree.
 */
package com.pelreno.lemuroid.app.shared.library

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelreno.lemuroid.EmulatorApplication
import com.pelreno.lemuroid.app.mobile.extensions.insertIfNotExists
import com.pelreno.lemuroid.app.shared.settings.StorageFrameworkPickerLauncher
import com.pelreno.lemuroid.app.utils.prefs.defaultPrefs
import com.pelreno.lemuroid.lib.library.GameSystem
import com.pelreno.lemuroid.lib.library.db.dao.GameDao
import com.pelreno.lemuroid.lib.library.db.entity.Game
import java.io.File

/**
 * Walks the chosen ROM folder and records, once per file, each file whose extension a known system
 * reads.
 */
class LibraryIndexWork(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // With no folder chosen yet there is nothing to scan, and the run still counts as
        // succeeded.
        val folder = applicationContext.defaultPrefs()
            .getString(StorageFrameworkPickerLauncher.KEY_STORAGE_FOLDER_URI, null) ?: return Result.success()
        val uri = Uri.parse(folder)
        val root = if (uri.scheme == ContentResolver.SCHEME_FILE) DocumentFile.fromFile(File(uri.path!!))
        else DocumentFile.fromTreeUri(applicationContext, uri)
        root?.let { index(it, (applicationContext as EmulatorApplication).retrogradeDb.gameDao()) }
        return Result.success()
    }

    private fun index(folder: DocumentFile, gameDao: GameDao) {
        for (file in folder.listFiles()) {
            val name = file.name ?: continue
            if (file.isDirectory) {
                index(file, gameDao)
                continue
            }
            // Example: "Zelda.Z64" gives "z64", which maps to N64 and stores systemId "n64" with
            // title "Zelda"; a name with no dot has an empty extension and is skipped.
            val system = GameSystem.findByFileExtension(File(name).extension.lowercase()) ?: continue
            val game = Game(fileName = name, fileUri = file.uri.toString(), title = File(name).nameWithoutExtension, systemId = system.id.dbname)
            gameDao.insertIfNotExists(game).blockingGet()
        }
    }

    companion object {
        const val UNIQUE_WORK_ID = "LibraryIndexWork"

        fun enqueueUniqueWork(context: Context) {
            // REPLACE cancels a scan already queued or running under this name and starts a fresh
            // one, so a newly picked folder does not wait for the old scan.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_WORK_ID, ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(LibraryIndexWork::class.java))
        }
    }
}
