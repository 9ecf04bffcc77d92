/*
 * Finds the removable card's root: the first removable app files folder, with everything from
 * /Android/data on cut off. So /storage/ABCD-1234/Android/data/pkg/files becomes
 * /storage/ABCD-1234, and a null context or no removable folder gives null.
 */
package com.pelreno.lemuroid.app.mobile.feature.filemanager

import android.content.Context
import android.os.Environment
import androidx.fragment.app.Fragment

class FileManagerFragment : Fragment() {
    companion object {
        /** The removable card's root folder, or null without one. */
        fun getSDCardPath(context: Context?): String? = context?.getExternalFilesDirs(null)
            ?.filterNotNull()
            ?.firstOrNull { Environment.isExternalStorageRemovable(it) }
            ?.absolutePath
            ?.substringBefore("/Android/data")
    }
}
