/*
 * Extracts a zip archive into the folder that holds it, after a confirmation dialog and a 100 MB
 * size check, and reports the outcome through ZipExtractorListener. handleExtract is the entry
 * point: for a file on removable storage it first probes write access on an IO thread, and if that
 * fails it asks the user for a document tree grant. The companion's onActivityResult saves that
 * grant under KEY_SAF and makes it persistable. With a grant, getDocumentFile maps a plain File
 * path onto the granted tree, finding or creating each folder and file, so canWriteInFolder and
 * unpackZip can write on the card through the content resolver. Both background jobs run as
 * Singles on Schedulers.io and deliver results on the main thread, tied to the activity's
 * lifecycle.
 */
package com.pelreno.lemuroid.app.utils.extract

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.view.LayoutInflater
import android.webkit.MimeTypeMap
import android.widget.ImageView

import androidx.documentfile.provider.DocumentFile

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.theme.ThemeUtils
import com.pelreno.lemuroid.app.mobile.extensions.confirm
import com.pelreno.lemuroid.app.mobile.extensions.getExtension
import com.pelreno.lemuroid.app.mobile.extensions.onConfirmed
import com.pelreno.lemuroid.app.mobile.extensions.toast
import com.pelreno.lemuroid.app.mobile.feature.filemanager.FileManagerFragment
import com.pelreno.lemuroid.app.mobile.feature.main.MainActivity
import com.pelreno.lemuroid.app.mobile.feature.progressbar.ProgressBarDialog
import com.pelreno.lemuroid.app.utils.prefs.defaultPrefs
import com.pelreno.lemuroid.app.utils.prefs.put
import com.uber.autodispose.android.lifecycle.scope
import com.uber.autodispose.autoDisposable

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * The activity may be null. handleExtract and handleExtractCanWrite then call onError at once, and
 * prefs stays null, which makes canWriteInFolder report false.
 */
class ZipExtractor(val activity: MainActivity?) {

    /**
     * Read only for KEY_SAF, the saved tree URI string that getDocumentFile and canWriteInFolder
     * depend on.
     */
    private val prefs: SharedPreferences? = activity?.defaultPrefs()

    companion object {
        // Passed to startActivityForResult by takeCardUriPermission, and matched by
        // onActivityResult, so both grant paths end up in the same handler.
        val CODE_PERMISSION_SD_CARD = 4010
        val KEY_SAF = "content_permission"

        // The activity must forward its results here. Other request codes, cancelled results and
        // results without a URI are ignored, so KEY_SAF keeps its old value. A returned URI is
        // stored and its read and write grant is made persistable, so it still holds after a
        // restart.
        fun onActivityResult(activity: MainActivity?, requestCode : Int, resultCode : Int, data : Intent?){
            if (requestCode == CODE_PERMISSION_SD_CARD)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    data?.data?.also { uri ->
                        activity?.defaultPrefs()?.put(KEY_SAF, uri.toString())

                        activity?.contentResolver?.takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks in order: no saved grant means false, a directly writable folder means true.
     * Otherwise it probes with a test file, first through java.io and then through the granted
     * tree.
     */
    private fun canWriteInFolder(folder: File): Single<Boolean> {
        return Single.fromCallable {
            if (prefs?.getString(KEY_SAF, null).isNullOrEmpty())
                return@fromCallable false

            if (folder.canWrite())
                return@fromCallable true

            // Infinite sequence of candidate names; the loop stops at the first name that does not
            // exist yet, because every branch inside returns.
            val testFilesNames = sequence {
                var i = 1
                while (true) yield("abcdef" + (i++) + ".txt");
            }

            for (testFileName in testFilesNames) {
                val testFile = File(folder, testFileName)

                if (!testFile.exists()) {
                    if (isWritable(testFile)) return@fromCallable true

                    // getDocumentFile creates the test file inside the tree, so its read and write
                    // flags reflect the grant; it is deleted before the result is returned. A null
                    // document, meaning no usable grant or a path outside the tree, gives false.
                    getDocumentFile(testFile, false)?.apply {
                        val canWrite = canRead() && canWrite()

                        delete()

                        return@fromCallable canWrite
                    } ?: return@fromCallable false
                }
            }

            return@fromCallable false
        }
    }

    /**
     * Walks from the granted tree root down to file, creating missing folders and, for the last
     * name, a file unless isDirectory is set. Example: card path /storage/1234-ABCD, file
     * /storage/1234-ABCD/Roms/nes/a.nes and grant ending in 1234-ABCD%3ARoms give relPath
     * Roms/nes/a.nes, steps [Roms], and then nes and a.nes are found or created under the tree.
     */
    private fun getDocumentFile(file : File, isDirectory: Boolean): DocumentFile? {
        var baseFolder = FileManagerFragment.getSDCardPath(activity)!!

        var originalDirectory = false
        var relPath: String? = null

        try {
            // The card root itself maps straight to the tree root. If the substring throws, for a
            // path shorter than the base, the tree root is returned as well.
            if (baseFolder == file.absolutePath)
                originalDirectory = true
            else
                relPath = file.absolutePath.substring(baseFolder.length + 1)
        } catch (ex: IOException) {
            return null
        } catch (ex: Exception) {
            originalDirectory = true
        }

        var prefsUri = prefs?.getString(KEY_SAF, null)
        var uri = if (prefsUri != null) Uri.parse(prefsUri) else null

        var document = if (uri != null && activity != null) {
            DocumentFile.fromTreeUri(activity, uri)
        } else {
            return null
        }
        if (originalDirectory)
            return document

        // start with SDCARD and end without '/'
        val sdcardName = File(FileManagerFragment.getSDCardPath(activity)!!).name

        // The tree URI holds the document id percent-encoded, so ':' appears as %3A and '/' as
        // %2F. A grant on the card root leaves an empty string, and so no steps.
        val allSteps = prefsUri?.substringAfter(sdcardName + "%3A")
        val steps = if (allSteps.isNullOrEmpty()) listOf() else allSteps.split("%2F")
        val allDirs = relPath!!.split('/')

        // The last element of allDirs is the target name itself, so the granted folders must fit
        // within the folder part. For example, relPath a.nes with a grant on Roms gives null.
        if ((allDirs.count() - 1) < steps.count())
            return null

        // Each granted folder must match the path's leading folders in order, otherwise the file
        // lies outside the tree and null is returned.
        for ((index, step) in steps.withIndex()) {
            if (step != allDirs[index])
                return null
        }
        val remainingDirs = allDirs.slice(steps.count() until allDirs.count())
        for ((index, name) in remainingDirs.withIndex()) {
            val foundDocument = document!!.findFile(name)

            // création du dossier
            if (foundDocument == null) {
                // Intermediate names are always folders; the last one is a folder only when
                // isDirectory is set.
                if (index < (remainingDirs.count() - 1) || isDirectory) {
                    document = document.createDirectory(name)
                } else {
                    // Guess the MIME type from the file extension
                    val type = name.getExtension()
                        .takeIf(String::isNotEmpty)
                        ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
                        .let { if (it.isNullOrEmpty()) "application/game-roms" else it }
                    // Names with no extension, or with an extension MimeTypeMap does not know, are
                    // created with the fallback type.
                    document = document.createFile(type, name)
                }

            } else {
                document = foundDocument
            }
        }

        return document
    }

    /**
     * Files on removable storage go through the write probe first. When the probe says no, only
     * the grant request is shown and the listener is not called. Files elsewhere go straight to
     * confirmation.
     */
    fun handleExtract(file : File, listener: ZipExtractorListener? = null) {
        if (activity == null)
        {
            listener?.onError()
            return
        }

        val inSdCard = Environment.isExternalStorageRemovable(file)

        if (inSdCard) {
            val dialog = ProgressBarDialog.getInstance(
                    activity.getString(R.string.text_please_wait_a_moment),
                    activity.getString(R.string.text_processing))

            dialog.show(activity.supportFragmentManager, ProgressBarDialog::class.java.name)

            canWriteInFolder(file.parentFile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDisposable(activity.scope())
                    .subscribe({
                        dialog.dismiss()

                        if (it)
                        {
                            handleExtractCanWrite(file, listener, inSdCard)
                        }
                        else
                        {
                            takeCardUriPermission(file.absolutePath)
                        }
                    }, {
                        dialog.dismiss()
                        listener?.onError()
                    })
        } else {
            handleExtractCanWrite(file, listener, false)
        }
    }

    /**
     * Nothing runs until the user confirms. A file of 100 MB or more only shows a toast and leaves
     * the listener uncalled.
     */
    private fun handleExtractCanWrite(file: File, listener: ZipExtractorListener?, inSDCard: Boolean) {
        if (activity == null)
        {
            listener?.onError()
            return
        }

        confirm(activity,
                activity.getString(R.string.text_unzip_this_file),
                activity.getString(R.string.text_are_you_sure),
                ThemeUtils(activity).getCurrentDialogThemeId()).onConfirmed {
            if (!isFileSmallerThan100MB(file)) {
                activity.toast(messageId = R.string.text_file_zip_100MB)
            } else {
                val dialog = ProgressBarDialog.getInstance(
                        activity.getString(R.string.text_please_wait_a_moment),
                        activity.getString(R.string.text_extracting))
                dialog.show(activity.supportFragmentManager, ProgressBarDialog::class.java.name)

                unpackZip(file.absolutePath, inSDCard)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .autoDisposable(activity.lifecycle.scope())
                        .subscribe({
                            dialog.dismiss()

                            if (it) {
                                listener?.onSuccess()
                            } else {
                                listener?.onError()
                            }
                        }, {
                            dialog.dismiss()
                            listener?.onError()
                        })
            }
        }.show()
    }

    internal fun isFileSmallerThan100MB(file: File): Boolean {
        val fileSize = file.length()
        // 104857600 is 100 × 1024 × 1024 bytes, so exactly 100 MB is refused.
        return fileSize < 104857600
    }

    /**
     * Opening the stream creates the file when it is missing. Success here and canWrite afterwards
     * together decide the result.
     */
    private fun isWritable(file: File?): Boolean {
        if (file == null)
            return false

        val preExistence: Boolean = file.exists()
        val fout: FileOutputStream
        try {
            // Append mode leaves any existing content untouched. preExistence makes sure only a
            // file created by this probe is deleted.
            fout = FileOutputStream(file, true)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // Folder does not exist or is a directory
            return false
        }

        try {
            fout.close()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        }

        val result: Boolean = file.canWrite()

        // Delete file only if was created
        if (!preExistence) {
            file.delete()
        }

        return result
    }

    private fun takeCardUriPermission(path: String) {
        // The volume access intent is used only on API 24 to 28. On other levels, when no intent
        // is produced or no activity handles it, the explanatory dialog below is shown.
        if (Build.VERSION.SDK_INT in 24..28) {
            val file = File(path)

            val sm = activity?.getSystemService(Context.STORAGE_SERVICE) as StorageManager?
            val intent = sm?.getStorageVolume(file)?.createAccessIntent(null)

            if (intent != null) {
                try {
                    activity?.startActivityForResult(intent, CODE_PERMISSION_SD_CARD)
                    return
                } catch (e: ActivityNotFoundException) {
                    // Fall back to the document tree picker below
                }
            }
        }

        val dialogBuilder = MaterialAlertDialogBuilder(activity!!, ThemeUtils(activity).getCurrentDialogThemeId())
        dialogBuilder.setTitle(R.string.text_write_access_required)
        dialogBuilder.setMessage(activity.getString(R.string.text_decription_saf))
        dialogBuilder.setPositiveButton(activity.getString(R.string.text_open), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        // The picker's result comes back under CODE_PERMISSION_SD_CARD, so
                        // onActivityResult stores whichever tree the user chooses.
                        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), CODE_PERMISSION_SD_CARD)
                    }
                })
                .setNegativeButton(android.R.string.cancel) { di, _ -> di.dismiss() }

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_saf, null)
        view.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.sd_step)
        dialogBuilder.setView(view)
        dialogBuilder.show()
    }

    /**
     * Entries are written relative to the archive's parent folder. It returns false on an
     * IOException or a rejected entry and true once every entry is written.
     */
    internal fun unpackZip(path: String, inSDCard: Boolean): Single<Boolean> {
        return Single.fromCallable {
            // The trailing slash lets entry names be appended directly to build target paths.
            val dir = File(path).parent + "/"
            var result: Boolean
            var zis: ZipInputStream? = null
            var fos: OutputStream? = null

            try {
                val fis = FileInputStream(path)
                zis = ZipInputStream(BufferedInputStream(fis))
                var ze: ZipEntry?
                val buffer = ByteArray(1024)
                var count: Int

                do {
                    ze = zis.nextEntry

                    if (ze == null)
                        break

                    val entry = ze!!

                    val fileName = entry.name
                    val newFile = File(dir + fileName)

                    // Reject entries that would be written outside the target folder
                    if (!newFile.canonicalPath.startsWith(File(dir).canonicalPath + File.separator))
                        // For example, an entry named ../x.bin resolves outside dir, so the whole
                        // extraction stops with false.
                        return@fromCallable false

                    if (entry.isDirectory) {
                        // mkdirs also returns false for an existing folder, which is kept. On the card,
                        // the folder is instead resolved or created through the tree grant, and
                        // the result is ignored.
                        if (!newFile.mkdirs())
                        {
                            if (inSDCard)
                            {
                                //si le dossier existe, on cherche le fichier documentfile pour verifier l'existance
                                //si le dossier n'existe pas dans la racine il le creera
                                getDocumentFile(newFile, true)
                            }
                            else if (!newFile.isDirectory) return@fromCallable false
                        }

                    } else {
                        // On the card the file, and any missing parent folders, are created
                        // through the tree, and the stream is opened on that document's URI. Off
                        // the card, the parent folders are created first so FileOutputStream can
                        // open the path.
                        fos = if (inSDCard) {
                            val folder = getDocumentFile(newFile, false)

                            if (folder == null)
                                return@fromCallable false

                            activity?.contentResolver?.openOutputStream(folder.uri)!!
                        } else {
                            newFile.parentFile?.mkdirs()
                            FileOutputStream(dir + fileName)
                        }

                        // Copies up to 1024 bytes at a time until read returns -1, the end of the
                        // current entry.
                        count = zis.read(buffer)
                        do {
                            if (count == -1)
                                break

                            fos.write(buffer, 0, count)
                            count = zis.read(buffer)
                        } while(true)

                        fos.close()
                        zis.closeEntry()
                    }
                } while(true)

                zis.close()
                // Reached only after nextEntry returns null, meaning every entry was handled.
                result = true
            } catch (e : IOException) {
                // Only IOException is turned into false. Other exceptions propagate from
                // fromCallable as the Single's error, which the subscriber in
                // handleExtractCanWrite maps to onError.
                e.printStackTrace()
                result = false
            } finally {
                // Early returns and errors close the archive and the entry being written too.
                fos?.close()
                zis?.close()
            }

            return@fromCallable result
        }
    }

    /**
     * Callbacks run on the main thread, since both Singles observe on
     * AndroidSchedulers.mainThread.
     */
    interface ZipExtractorListener {
        fun onSuccess()
        fun onError()
    }
}
