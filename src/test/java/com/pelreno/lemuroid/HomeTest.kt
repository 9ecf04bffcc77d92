/*
 * Drives the home page on a tall h1000dp screen so that every section is laid out. Each test seeds
 * games or config, then matches the texts shown, in order.
 */
package com.pelreno.lemuroid

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.pelreno.lemuroid.app.mobile.feature.settings.UserManualDialog
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.setPro
import com.pelreno.lemuroid.lib.library.db.entity.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class HomeTest {

    private fun game(title: String, lastPlayedAt: Long? = null) =
        Game(fileName = "$title.gba", fileUri = "file:///roms/$title.gba", title = title, systemId = "gba", lastPlayedAt = lastPlayedAt)

    @Test
    fun sectionsShowTheLibraryAndLongPressTogglesFavourite() {
        // Pro hides the ad and upgrade cards, which leaves only the library sections.
        Preferences.default.setPro(true)
        // Old and New have been played, New more recently, and Fresh never has.
        onDb { listOf(game("Old", 1000), game("New", 2000), game("Fresh")).forEach { app.retrogradeDb.gameDao().insert(it) } }
        val home = page(mainActivity(), 0).requireView()
        val list = home.findViewById<View>(R.id.home_recyclerview)
        // Continue playing lists the played games newest first, and Discover holds the unplayed
        // one.
        waitFor { texts(list) == listOf("Continue playing", "New", "Old", "Discover", "Fresh") }

        // A long press marks Fresh as a favourite, which adds a Favorites section while Fresh
        // stays in Discover.
        tap(list, "Fresh", long = true)
        waitFor { texts(list) == listOf("Continue playing", "New", "Old", "Favorites", "Fresh", "Discover", "Fresh") }
        tap(list, "Old")
        // Opening Old makes it the most recently played game, moving it ahead of New.
        waitFor { texts(list).take(3) == listOf("Continue playing", "Old", "New") }
    }

    @Test
    fun nonProCardsFollowTheConfigAndEmptyLibraryOffersTheFolder() {
        // Location vn selects the vn ad entry over the default one.
        app.configService.updateLocation("vn")
        loadConfig(configJson(internalAd = """"enable": true, "ads": {"vn": {"icon": "", "title": "VN game", "uri": "com.example.vn"},
            "default": {"icon": "", "title": "Any game", "uri": "com.example.any"}}"""))
        val main = mainActivity()
        val home = page(main, 0).requireView()
        val wrapper = home.findViewById<LinearLayout>(R.id.layout_wrapper)
        // Without pro, the wrapper starts with the internal ad card, the upgrade card and then the
        // empty-library prompt, and the banner stays hidden.
        waitFor { texts(wrapper).take(4) == listOf("VN game", "Install", "Upgrade to Pro: no ads", "Your library is empty. Choose the folder that holds your ROMs.") }
        waitFor { !home.findViewById<View>(R.id.layout_banner).isShown }
        viewWithText(wrapper, "Install").performClick()
        // Install opens the store page for the ad's uri.
        assertEquals("market://details?id=com.example.vn", shadowOf(main).nextStartedActivity.dataString)

        viewWithText(wrapper, "Choose ROM folder").performClick()
        // The folder button opens UserManualDialog, which is added with its class name as tag.
        waitFor { main.supportFragmentManager.findFragmentByTag(UserManualDialog::class.java.name) != null }

        app.configService.updateLocation("fr")
        // With IAP off and this config, neither the upgrade card nor the default ad appears.
        loadConfig(configJson(enableIap = false))
        val plain = texts(page(mainActivity(), 0).requireView())
        assertFalse(plain.contains("Upgrade to Pro: no ads"))
        assertFalse(plain.contains("Any game"))

        Preferences.default.setPro(true)
        loadConfig(configJson(internalAd = """"enable": true, "ads": {"default": {"icon": "", "title": "Any game", "uri": "com.example.any"}}"""))
        val proMain = mainActivity()
        val pro = page(proMain, 0)
        // For pro users even an enabled default ad is left out, so only the empty-library prompt
        // and its button remain.
        assertEquals(listOf("Your library is empty. Choose the folder that holds your ROMs.", "Choose ROM folder"), texts(pro.requireView()))
        // A new config's delayed model build ends after the page's view is gone.
        loadConfig(configJson())
        proMain.supportFragmentManager.beginTransaction().detach(pro).commitNow()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
