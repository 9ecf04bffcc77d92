/*
 * Runs the ROM library end to end under Robolectric. It covers the user-manual dialog's buttons,
 * choosing a folder through the storage picker, the background index work that scans that folder,
 * and the ROMs list ordered by last play. It also covers launching a game from the list, and how
 * the config decides which ROM buttons show. Each test builds its screens with the shared helpers
 * mainActivity, page and waitFor. Scans are observed only through the unique work named
 * LibraryIndexWork.UNIQUE_WORK_ID, so a wait for a scan must come after something enqueues it.
 */
package com.pelreno.lemuroid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelreno.lemuroid.app.mobile.feature.category.CategoryFragment
import com.pelreno.lemuroid.app.mobile.feature.settings.UserManualDialog
import com.pelreno.lemuroid.app.shared.game.GameLauncherActivity
import com.pelreno.lemuroid.app.shared.library.LibraryIndexWork
import com.pelreno.lemuroid.app.shared.settings.StorageFrameworkPickerLauncher
import com.pelreno.lemuroid.lib.library.db.entity.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * True only when the unique index work has at least one entry and every entry reached
     * SUCCEEDED. An empty list counts as unfinished, so a wait that starts before enqueueing keeps
     * polling instead of passing at once. A FAILED or CANCELLED entry never satisfies it, so the
     * wait runs out and fails.
     */
    private fun scanFinished() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(LibraryIndexWork.UNIQUE_WORK_ID).get()
        .let { works -> works.isNotEmpty() && works.all { it.state == WorkInfo.State.SUCCEEDED } }

    @Test
    fun userManualOpensLinkFolderPickerAndScan() {
        val main = mainActivity()
        // The search button must open exactly this link, which is checked below against the data
        // of the next started activity.
        UserManualDialog.show(main.supportFragmentManager, "https://roms.example/search")
        // The dialog's view exists only after the fragment transaction runs on the main looper, so
        // requireView would throw without this wait.
        waitFor { main.supportFragmentManager.findFragmentByTag(UserManualDialog::class.java.name)?.view != null }
        val root = (main.supportFragmentManager.findFragmentByTag(UserManualDialog::class.java.name) as DialogFragment).requireView()

        root.findViewById<View>(R.id.button_search_user_manual).performClick()
        // nextStartedActivity removes the intent it returns, so each click is checked only against
        // the intent that click started.
        assertEquals("https://roms.example/search", shadowOf(main).nextStartedActivity.dataString)
        root.findViewById<View>(R.id.button_select_directory).performClick()
        assertEquals(StorageFrameworkPickerLauncher::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // The scan button must enqueue the index work, and the wait fails unless that work
        // succeeds.
        root.findViewById<View>(R.id.button_scan).performClick()
        waitFor { scanFinished() }
    }

    @Test
    fun pickedFolderIsScannedOnceListedNewestPlayedFirstAndPlayed() {
        // Builds two ROMs, one in a subfolder with an upper-case extension, plus a text file. The
        // count of 2 below requires the scan to recurse, to match extensions whatever their case,
        // and to skip the .txt file.
        val dir = folder.newFolder("roms")
        File(dir, "Alpha.gba").writeText("a")
        File(dir, "sub").mkdir()
        File(dir, "sub/Beta.NES").writeText("b")
        File(dir, "notes.txt").writeText("c")

        // setup() takes the launcher to resumed, and by then it must have started the
        // document-tree picker for a result.
        val picker = Robolectric.buildActivity(StorageFrameworkPickerLauncher::class.java).setup().get()
        val pick = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // Answers the picker with the folder's file URI. The launcher must then finish itself, and
        // a scan must follow.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dir)))
        assertTrue(picker.isFinishing)
        waitFor { scanFinished() }
        // Enqueuing the same unique work again rescans the same folder. The count staying at 2
        // checks that a rescan adds no duplicate rows.
        LibraryIndexWork.enqueueUniqueWork(app)
        waitFor { scanFinished() }
        assertEquals(2, gameCount())

        val main = mainActivity()
        // Page 1 of the pager holds the ROMs list.
        val list = page(main, 1).requireView().findViewById<RecyclerView>(R.id.recycler_view_roms)
        // Each row gives its title and then its system label, so four texts mean two rows. Before
        // anything is played, Alpha comes first.
        waitFor { texts(list) == listOf("Alpha", "GBA", "Beta", "NES") }
        // Child 1 is Beta's row. Clicking it starts GameLauncherActivity with the Game as a
        // parcelable extra.
        list.getChildAt(1).performClick()
        val launch = shadowOf(main).nextStartedActivity
        val game = launch.getParcelableExtra<Game>(GameLauncherActivity.EXTRA_GAME)!!
        assertEquals("nes", game.systemId)
        // Once the play is recorded, Beta moves to the top as the most recently played.
        waitFor { texts(list).take(2) == listOf("Beta", "NES") }

        // Feeds the captured launch intent into a real GameLauncherActivity, whose content view's
        // first child is the status TextView.
        val screen = Robolectric.buildActivity(GameLauncherActivity::class.java, launch).setup().get()
        val status = (screen.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as TextView
        assertEquals("Starting Beta (nes)", status.text)
        // With the ROM file deleted, a second launch from the same intent must show a single text
        // ending in the missing-ROM string.
        File(dir, "sub/Beta.NES").delete()
        val missing = Robolectric.buildActivity(GameLauncherActivity::class.java, launch).setup().get()
        assertTrue(texts(missing.window.decorView).single().endsWith(main.getString(R.string.text_rom_missing)))
    }

    @Test
    fun romsButtonsFollowTheConfig() {
        // Location vn matches the config's countries list, so the search and direct-download
        // buttons show and the banner goes away.
        app.configService.updateLocation("vn")
        loadConfig(configJson(countries = "\"vn\"", downloadLink = "https://roms.example"))
        var main = mainActivity()
        var roms = page(main, 1).requireView()
        assertTrue(roms.findViewById<View>(R.id.button_search).isShown)
        waitFor { !roms.findViewById<View>(R.id.layout_banner).isShown }
        // Direct download must open the category screen, which is found by the tag of its simple
        // class name.
        roms.findViewById<View>(R.id.button_direct_download).performClick()
        waitFor { main.supportFragmentManager.findFragmentByTag(CategoryFragment::class.java.simpleName)?.view != null }

        // With only us listed the location no longer matches, and a freshly built main screen
        // hides both buttons.
        loadConfig(configJson(countries = "\"us\""))
        main = mainActivity()
        roms = page(main, 1).requireView()
        assertFalse(roms.findViewById<View>(R.id.button_direct_download).isShown)
        assertFalse(roms.findViewById<View>(R.id.button_search).isShown)
    }
}
