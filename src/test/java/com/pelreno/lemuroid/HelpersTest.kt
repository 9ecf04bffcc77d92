/*
 * Exercises the app's small helpers. These cover a language choice that survives a new
 * LanguageUtils, Rx counters driven by a virtual clock, and extension functions for strings, SKUs,
 * intents and dialogs. They also cover the fragment stack helpers, the pager adapter and inserting
 * a game only once.
 */
package com.pelreno.lemuroid

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.android.billingclient.api.SkuDetails
import com.pelreno.lemuroid.app.mobile.components.language.utils.ELanguage
import com.pelreno.lemuroid.app.mobile.components.language.utils.LanguageUtils
import com.pelreno.lemuroid.app.mobile.components.viewpager.ViewPagerAdapter
import com.pelreno.lemuroid.app.mobile.extensions.getExtension
import com.pelreno.lemuroid.app.mobile.extensions.getLocaleByLanguageCode
import com.pelreno.lemuroid.app.mobile.extensions.goSettings
import com.pelreno.lemuroid.app.mobile.extensions.goStore
import com.pelreno.lemuroid.app.mobile.extensions.insertIfNotExists
import com.pelreno.lemuroid.app.mobile.extensions.isValidFANId
import com.pelreno.lemuroid.app.mobile.extensions.onConfirmed
import com.pelreno.lemuroid.app.mobile.extensions.openWebPage
import com.pelreno.lemuroid.app.mobile.extensions.parseSubscriptionPeriod
import com.pelreno.lemuroid.app.mobile.extensions.pricePeriodMonth
import com.pelreno.lemuroid.app.mobile.extensions.sendEmail
import com.pelreno.lemuroid.app.mobile.extensions.shareAppLink
import com.pelreno.lemuroid.app.mobile.extensions.toast
import com.pelreno.lemuroid.app.mobile.extensions.systemId as systemOf
import com.pelreno.lemuroid.app.utils.fragment.get
import com.pelreno.lemuroid.app.utils.fragment.pop
import com.pelreno.lemuroid.app.utils.fragment.push
import com.pelreno.lemuroid.app.utils.fragment.remove
import com.pelreno.lemuroid.app.utils.fragment.replace
import com.pelreno.lemuroid.app.utils.interstitial.CountingUtils
import com.pelreno.lemuroid.lib.library.SystemID
import com.pelreno.lemuroid.lib.library.db.entity.Game
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun languageIsChosenKeptAndRestored() {
        val languages = LanguageUtils(app)
        assertEquals(ELanguage("Español", "es"), languages.getLanguageData()[1])
        // An unknown code falls back to English.
        assertEquals(ELanguage("English", "en"), languages.getLanguageByCode("xx"))
        languages.changeLanguage(languages.getLanguageByCode("fr"))
        // Resetting the default shows that loadLocale restores the saved choice rather than
        // keeping what changeLanguage had set.
        Locale.setDefault(Locale.US)
        LanguageUtils(app).loadLocale()
        assertEquals("fr", Locale.getDefault().language)
        assertEquals(ELanguage("Français", "fr"), LanguageUtils(app).initCurrentLanguage())
        // Restored so that later tests start in the US locale.
        Locale.setDefault(Locale.US)
    }

    @Test
    fun countingCountsDownAndPauses() {
        val clock = TestScheduler()
        // Timers on the computation scheduler now run on the virtual clock, so advancing the clock
        // emits their values at once.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val down = CountingUtils().countdownSecond(3).test()
            clock.advanceTimeBy(10, TimeUnit.SECONDS)
            // Counting down from 3 emits one value per second down to 0, then completes.
            down.assertValues(3L, 2L, 1L, 0L).assertComplete()

            val utils = CountingUtils()
            val count = utils.counting(1, TimeUnit.SECONDS).test()
            clock.advanceTimeBy(2, TimeUnit.SECONDS)
            utils.updatePauseState(true)
            // The two paused seconds add no values, and one second after resuming the count goes
            // from 2 to 3.
            clock.advanceTimeBy(2, TimeUnit.SECONDS)
            utils.updatePauseState(false)
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            count.assertValues(1, 2, 3)
        } finally {
            // Restores the real schedulers even when an assertion fails.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun extensionsFollowTheirRules() {
        // Only the part after the last dot counts, and with no dot the result is empty.
        assertEquals("gz", "game.tar.gz".getExtension())
        assertEquals("", "ROM".getExtension())
        assertTrue(isValidFANId("123_456_x") && isValidFANId("1234567890123456_1234567890123456"))
        assertFalse(isValidFANId("123") || isValidFANId("a_1"))
        assertEquals(Locale.US, getLocaleByLanguageCode("en"))
        assertEquals("vi", getLocaleByLanguageCode("vi").language)
        assertEquals(SystemID.GENESIS, Game(fileName = "a", fileUri = "a", title = "a", systemId = "md").systemOf)
        // An unknown systemId falls back to GBA, while "md" maps to GENESIS.
        assertEquals(SystemID.GBA, Game(fileName = "a", fileUri = "a", title = "a", systemId = "zz").systemOf)

        val sku = SkuDetails("""{"productId": "s", "type": "subs", "price": "$2.97", "price_amount_micros": 2970000, "subscriptionPeriod": "P3M"}""")
        // 2970000 micros over a three-month period gives 990000 per month.
        assertEquals(990000L, sku.pricePeriodMonth)
        assertEquals("3 months", sku.parseSubscriptionPeriod(app))

        app.toast(messageId = R.string.text_play)
        assertEquals("Play", ShadowToast.getTextOfLatestToast())
        // With no message given, toast throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { app.toast() }

        val started = { shadowOf(app).nextStartedActivity }
        app.goStore("com.example.game")
        // goStore builds a market details URI with the package as its id.
        assertEquals("market://details?id=com.example.game", started().dataString)
        app.openWebPage("")
        // An empty URL starts no activity.
        assertNull(started())
        val main = mainActivity()
        main.sendEmail("player@example.com")
        // Email and share go through a chooser, so the real intent sits in EXTRA_INTENT, and the @
        // is percent-encoded as %40.
        assertEquals("mailto:player%40example.com", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        main.shareAppLink("https://example.com/app")
        assertEquals("https://example.com/app", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        app.goSettings()
        // Opening settings targets this app through a package: URI.
        assertEquals("package:${app.packageName}", started().dataString)

        var confirmed = false
        // onConfirmed runs its block when the positive button is pressed.
        AlertDialog.Builder(main).create().onConfirmed { confirmed = true }.show()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(confirmed)
    }

    @Test
    fun fragmentHelpersPagerAdapterAndInsertOnce() {
        val main = mainActivity()
        val manager = main.supportFragmentManager
        val pushed = Fragment()
        val top = DialogFragment()
        manager.push(pushed, R.id.container_main, true)
        manager.push(top, R.id.container_main, true)
        manager.executePendingTransactions()
        // The plain Fragment is found under "Fragment" even with the DialogFragment pushed above
        // it.
        assertSame(pushed, manager.get("Fragment"))
        // Each pop removes the most recent push, starting from the top.
        assertTrue(manager.pop())
        manager.executePendingTransactions()
        assertFalse(top.isAdded)
        assertTrue(manager.pop())
        manager.executePendingTransactions()
        assertFalse(pushed.isAdded)
        val replaced = Fragment()
        manager.replace(replaced, R.id.container_main)
        manager.executePendingTransactions()
        assertSame(replaced, manager.get("Fragment"))
        manager.remove(replaced)
        manager.executePendingTransactions()
        assertFalse(replaced.isAdded)

        val first = Fragment()
        val second = Fragment()
        val adapter = ViewPagerAdapter(manager, main.lifecycle).apply {
            addFragment(first)
            // Index 0 puts second ahead of first.
            addFragment(second, 0)
        }
        assertSame(second, adapter.createFragment(0))
        adapter.removeFragment(0)
        // Removing position 0 shifts first into that slot, and removing by instance then empties
        // the adapter.
        assertSame(first, adapter.getFragment(0))
        adapter.removeFragment(first)
        assertEquals(0, adapter.itemCount)

        val dao = app.retrogradeDb.gameDao()
        val game = Game(fileName = "a.gba", fileUri = "file:///a.gba", title = "a", systemId = "gba")
        // The second insert has the same fileUri, so it returns the stored row's id instead of
        // adding a row.
        assertEquals(dao.insertIfNotExists(game).blockingGet().id, dao.insertIfNotExists(game.copy(title = "b")).blockingGet().id)
        assertEquals(1, gameCount())
    }
}
