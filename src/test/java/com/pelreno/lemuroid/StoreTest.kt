/*
 * Walks through the download store reached from the ROMs page. A free game is downloaded from the
 * loopback server and played. A rate-us game sends the user to the store before it offers a
 * download. A packaged game's ROM has no route, so its download work fails. The config built here
 * is the only source of the listed rows, and texts(store) reads their labels in screen order, so
 * each step waits for a label to change. The tall screen qualifier keeps all eight labels laid
 * out, since texts skips views that are not shown.
 */
package com.pelreno.lemuroid

import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelreno.lemuroid.app.mobile.feature.main.MainActivity
import com.pelreno.lemuroid.app.shared.game.GameLauncherActivity
import com.pelreno.lemuroid.app.shared.gamedownload.GameDownloadWork
import com.pelreno.lemuroid.lib.library.db.entity.Game
import com.pelreno.lemuroid.lib.storage.DirectoriesManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class StoreTest {
    /**
     * The bytes served for one.rom. The saved file must match them exactly.
     */
    private val rom = byteArrayOf(1, 2, 3, 4)

    /**
     * Builds one store entry whose rom link is the server's /<id>.rom. Only one.rom is routed, so
     * every other id gets 404.
     */
    private fun gameJson(server: LoopbackServer, id: String, type: String, title: String, rateUs: Boolean = false) =
        """{"id": "$id", "type": "$type", "title": "$title", "thumbnail": "", "rom": "${server.url("/$id.rom")}", "price": null, "rate_us": $rateUs}"""

    @Test
    fun storeDownloadsPlaysRatesAndRecoversFromAFailedDownload() = LoopbackServer(mapOf("/one.rom" to rom)).use { server ->
        val config = configJson(
            freeGames = gameJson(server, "one", "gba", "Game One") + "," + gameJson(server, "two", "nes", "Game Two", rateUs = true),
            packages = """{"id": "pack", "title": "Pack", "thumbnail": "", "price": 1.99, "list": [${gameJson(server, "three", "snes", "Game Three")}]}"""
        )
        loadConfig(config)
        // The controller is built here rather than through mainActivity, because the test later
        // pauses and resumes it. So the Picasso provider is set up by hand.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        page(main, 1).requireView().findViewById<View>(R.id.button_direct_download).performClick()
        // The category list exists only after the direct-download tap has opened the store screen.
        waitFor { main.findViewById<View>(R.id.recycler_view_category)?.isShown == true }
        val store = main.findViewById<View>(R.id.recycler_view_category)
        // Labels come in this order: the section title, then each game with its action. The action
        // is Download, or Rate 5 stars for the rate_us entry. A package's title comes before its
        // games.
        waitFor { texts(store) == listOf("Free games", "Game One", "Download", "Game Two", "Rate 5 stars", "Pack", "Game Three", "Download") }

        tap(store, "Game One")
        // A downloaded ROM is saved under its id, with no extension, in the internal ROMs folder.
        val saved = File(DirectoriesManager(app).internalRomsDirectory, "one")
        // The action label must turn to Play once the file is written.
        waitFor { saved.exists() && texts(store).take(3) == listOf("Free games", "Game One", "Play") }
        assertArrayEquals(rom, saved.readBytes())

        tap(store, "Play")
        waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == GameLauncherActivity::class.java.name }
        assertEquals("Game One", shadowOf(main).nextStartedActivity.getParcelableExtra<Game>(GameLauncherActivity.EXTRA_GAME)!!.title)
        // Playing must record lastPlayedAt on the game row, which is read off the main thread
        // through onDb. It must also post exactly one notification titled with the game.
        waitFor { onDb { app.retrogradeDb.gameDao().selectByFileName("one").blockingGet() }.single().lastPlayedAt != null }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Game One", shadowOf(notification).contentTitle)

        tap(store, "Game Two")
        waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        // The rating dialog's positive button must open the emulator's store page.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.example.emulator", shadowOf(main).nextStartedActivity.dataString)
        // Pausing and resuming, as when the user comes back from the store, must turn Game Two's
        // action into Download.
        controller.pause().resume()
        waitFor { texts(store).subList(3, 5) == listOf("Game Two", "Download") }

        tap(store, "Game Three")
        // Downloads run as unique work named by game id. three.rom has no route, so the work ends
        // FAILED, the label goes back to Download and no file is left behind.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(GameDownloadWork.uniqueWorkName("three")).get() }
        waitFor { work().singleOrNull()?.state == WorkInfo.State.FAILED && texts(store).last() == "Download" }
        assertFalse(File(DirectoriesManager(app).internalRomsDirectory, "three").exists())
    }
}
