/*
 * Shows a dialog with a title, a message and a spinner that the user cannot dismiss. The text
 * travels in the arguments bundle, so a dialog re-created by the fragment manager shows it again.
 */
package com.pelreno.lemuroid.app.mobile.feature.progressbar

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ProgressBarDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps do nothing; only code can dismiss the dialog.
        isCancelable = false
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(requireArguments().getString(KEY_TITLE))
            .setMessage(requireArguments().getString(KEY_MESSAGE))
            .setView(ProgressBar(requireContext()))
            .create()
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"

        fun getInstance(title: String, message: String) =
            ProgressBarDialog().apply { arguments = bundleOf(KEY_TITLE to title, KEY_MESSAGE to message) }
    }
}
