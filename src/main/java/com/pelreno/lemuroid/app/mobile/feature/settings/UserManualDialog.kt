/*
 * Shows a dialog whose three buttons open a web page, launch the storage folder picker and enqueue
 * library indexing work. Callers create it through show, which puts the link into the arguments
 * bundle, so the link is still there when the fragment is recreated. onCreateView inflates the
 * layout and onViewCreated then wires the buttons to the views it finds.
 */
package com.pelreno.lemuroid.app.mobile.feature.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.extensions.openWebPage
import com.pelreno.lemuroid.app.shared.library.LibraryIndexWork
import com.pelreno.lemuroid.app.shared.settings.StorageFrameworkPickerLauncher

class UserManualDialog : DialogFragment() {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        // This is requested before the inflated view becomes the dialog's content, because window
        // features must be requested before content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.layout_user_manual, container, false)
    }

    override fun onViewCreated(
            root: View,
            savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(root, savedInstanceState)

        root.findViewById<ConstraintLayout>(R.id.button_search_user_manual)
                .setOnClickListener {
                    // The link is read at click time from the arguments bundle, not kept in a
                    // field.
                    requireContext().openWebPage(
                            arguments?.getString(KEY_DOWNLOAD_LINK) ?: ""
                    )
                }

        root.findViewById<MaterialButton>(R.id.button_select_directory)
                .setOnClickListener { StorageFrameworkPickerLauncher.pickFolder(requireContext()) }

        root.findViewById<MaterialButton>(R.id.button_scan).setOnClickListener {
            LibraryIndexWork.enqueueUniqueWork(requireContext())
        }
    }

    companion object {
        private const val KEY_DOWNLOAD_LINK = "key_download_link"

        fun show(fragmentManager: FragmentManager, downloadLink: String) {
            val dialog = UserManualDialog()
            // Passing the link through arguments, not a constructor parameter, lets the framework
            // restore it when it re-creates the dialog with its no-argument constructor.
            dialog.arguments = bundleOf(KEY_DOWNLOAD_LINK to downloadLink)
            // The class name serves as the fragment tag.
            dialog.show(fragmentManager, UserManualDialog::class.java.name)
        }
    }
}
