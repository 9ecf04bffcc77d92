/*
 * Returns the app-private roms folder and creates it on each access if it is missing.
 */
package com.pelreno.lemuroid.lib.storage

import android.content.Context
import java.io.File

class DirectoriesManager(private val context: Context) {
    val internalRomsDirectory: File
        get() = File(context.filesDir, "roms").apply { mkdirs() }
}
