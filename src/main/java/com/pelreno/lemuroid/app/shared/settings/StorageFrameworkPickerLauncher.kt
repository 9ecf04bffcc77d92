/*
 * Runs as a short-lived activity that launches the tree picker once. On a confirmed pick it stores
 * the URI under KEY_STORAGE_FOLDER_URI and queues LibraryIndexWork, which later reads that same
 * key.
 */
package com.pelreno.lemuroid.app.shared.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pelreno.lemuroid.app.shared.library.LibraryIndexWork
import com.pelreno.lemuroid.app.utils.prefs.defaultPrefs
import com.pelreno.lemuroid.app.utils.prefs.put

/**
 * Opens the system folder picker, keeps the chosen ROM folder with a persistable grant and scans it.
 */
class StorageFrameworkPickerLauncher : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the picker is already open, and launching it again would stack a
        // second one.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_PICK_FOLDER)
        }
    }

    @Deprecated("The picker's result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_CODE_PICK_FOLDER && resultCode == RESULT_OK && uri != null) {
            // The read grant has to outlive this activity and the process, because the scan runs
            // later in the background.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            defaultPrefs().put(KEY_STORAGE_FOLDER_URI, uri.toString())
            LibraryIndexWork.enqueueUniqueWork(applicationContext)
        }
        // Cancelling the picker also closes this screen.
        finish()
    }

    companion object {
        const val KEY_STORAGE_FOLDER_URI = "storage_folder_uri"
        private const val REQUEST_CODE_PICK_FOLDER = 1

        fun pickFolder(context: Context) {
            context.startActivity(Intent(context, StorageFrameworkPickerLauncher::class.java))
        }
    }
}
