/*
 * Tests ZipExtractor through its confirm dialog on the main screen. A normal archive unpacks into
 * its own folder and can be unpacked a second time. An entry that escapes the folder, a cut-off
 * file, an oversized file and a null activity each end without success. extract() records which
 * listener method ran, and an empty result means neither did. Archives are written under
 * downloads/zips in the app's files folder.
 */
package com.pelreno.lemuroid

import android.content.DialogInterface
import com.pelreno.lemuroid.app.utils.extract.ZipExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ZipTest {
    /**
     * lazy waits until the runner's app exists, and mkdirs creates the folder on first use.
     */
    private val dir by lazy { File(app.filesDir, "downloads/zips").apply { mkdirs() } }

    /**
     * Writes each pair as one entry. A null text leaves the entry empty, which is how the folder
     * entry pack/ is made.
     */
    private fun zip(name: String, vararg entries: Pair<String, String?>) = File(dir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (path, text) -> out.putNextEntry(ZipEntry(path)); text?.let { out.write(it.toByteArray()) } }
        }
    }

    /** Extracts through the main screen, confirming the dialog; returns what the listener heard. */
    private fun extract(file: File, confirm: Boolean = true): String {
        var heard = ""
        // Builds a new main screen for each call and waits below for the extractor's dialog.
        ZipExtractor(mainActivity()).handleExtract(file, object : ZipExtractor.ZipExtractorListener {
            override fun onSuccess() { heard = "success" }
            override fun onError() { heard = "error" }
        })
        waitFor { latestDialog()?.isShowing == true }
        if (confirm) clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Idles up to 100 more times while no callback has arrived.
        repeat(100) { if (heard.isEmpty()) waitFor { true } }
        return heard
    }

    @Test
    fun archiveUnpacksBesideItselfAfterYes() {
        val archive = zip("games.zip", "pack/" to null, "pack/a.gba" to "alpha", "b.nes" to "beta", "solo/c.sfc" to "gamma")
        // A second extraction on top of the first one's files must still succeed with the same
        // contents.
        repeat(2) {
            assertEquals("success", extract(archive))
            assertEquals("alpha", File(dir, "pack/a.gba").readText())
            assertEquals("beta", File(dir, "b.nes").readText())
            assertEquals("gamma", File(dir, "solo/c.sfc").readText())
        }
    }

    @Test
    fun refusesEscapingEntriesBrokenAndLargeArchivesAndAMissingActivity() {
        // An entry path containing .. must fail, and nothing may be written one level above the
        // folder.
        assertEquals("error", extract(zip("slip.zip", "../evil.txt" to "evil")))
        assertFalse(File(dir.parentFile, "evil.txt").exists())

        // A seeded random body makes the archive big enough that keeping only its first half cuts
        // it in the middle of its data.
        val whole = zip("whole.zip", "c.gba" to String(kotlin.random.Random(1).nextBytes(5000), Charsets.ISO_8859_1)).readBytes()
        val broken = File(dir, "broken.zip").apply { writeBytes(whole.copyOf(whole.size / 2)) }
        assertEquals("error", extract(broken))

        // setLength gives a 104857600-byte file without writing its bytes. The extractor must
        // answer with a toast and no listener call, so extract returns empty.
        val large = File(dir, "large.zip").also { RandomAccessFile(it, "rw").use { file -> file.setLength(104857600) } }
        assertEquals("", extract(large))
        assertEquals(app.getString(R.string.text_file_zip_100MB), ShadowToast.getTextOfLatestToast())

        var heard = false
        // With a null activity, onError must already have run by the time handleExtract returns,
        // since the check follows with no wait.
        ZipExtractor(null).handleExtract(large, object : ZipExtractor.ZipExtractorListener {
            override fun onSuccess() {}
            override fun onError() { heard = true }
        })
        assertEquals(true, heard)
    }
}
