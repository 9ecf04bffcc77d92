/*
 * Shows the user manual dialog through the given activity's fragment manager and hands it the
 * download link.
 */
package com.pelreno.lemuroid.app.shared.settings

import androidx.fragment.app.FragmentActivity
import com.pelreno.lemuroid.app.mobile.feature.settings.UserManualDialog

class SettingsInteractor(private val activity: FragmentActivity) {

    /** Shows how to choose and scan the ROM folder; the dialog opens the folder picker. */
    fun changeLocalStorageFolder(downloadLink: String) {
        UserManualDialog.show(activity.supportFragmentManager, downloadLink)
    }
}
