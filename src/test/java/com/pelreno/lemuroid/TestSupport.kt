/*
 * Shared helpers for the Robolectric tests. waitFor drives the paused main looper while real
 * background threads such as work, RxJava and the HTTP server make progress, and every helper that
 * needs asynchronous results waits through it. LoopbackServer serves fixed bodies on a free local
 * port and records the requests it gets, and loadConfig uses one to feed configJson output into
 * the app's config service. The view helpers find shown text (texts, viewWithText, tap), open the
 * main screen and its pages, and reach dialogs. resetPurchaseSingletons and onDb reach the
 * purchase singletons and the Room database.
 */
package com.pelreno.lemuroid

import android.os.Looper
import com.pelreno.lemuroid.app.mobile.feature.main.MainActivity
import com.pelreno.lemuroid.app.utils.iap.IapUtils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Runs the main looper until the condition holds, while background threads finish their work. */
fun waitFor(condition: () -> Boolean) {
    // Runs up to 1000 rounds of idle then 10 ms of sleep, about ten seconds in all. The condition
    // is checked after each idle, so waitFor { true } is exactly one idle pass.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Condition not reached")
}

/** A loopback HTTP server answering each path with its body; it keeps each request body it receives. */
class LoopbackServer(private val routes: Map<String, ByteArray>) : AutoCloseable {
    /**
     * Appended from the server's handler threads while holding a lock on the list itself.
     */
    val received = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port, which url() reads back. The server starts during
     * construction, so it answers as soon as the object exists.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(received) { received += exchange.requestBody.readBytes().decodeToString() }
            val body = routes[exchange.requestURI.path]
            // An unknown path gets 404 with length -1, which tells the server no body follows. A
            // known path gets 200 with the exact body length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            // Closing the exchange completes the response, so the client's read can end.
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * stop(0) waits for no open exchanges. Used inside use {}, it frees the port when the test
     * block ends.
     */
    override fun close() = server.stop(0)
}

/** A remote config in the service's JSON form; each argument fills one field. */
fun configJson(
    testing: Int = 0,
    forceUpdate: Boolean = false,
    enableIap: Boolean = true,
    enableUpgrade: Boolean = false,
    slackWebhook: String = "",
    countries: String = "\"all\"",
    downloadLink: String? = null,
    freeGames: String = "",
    packages: String = "",
    internalAd: String = "\"enable\": false, \"ads\": {}"
) = """{"testing": $testing, "slack_webhook": "$slackWebhook", "slack_webhook_debug": "", "sub_packages": ["sub_month", "sub_year"],
  "enable_upgrade": $enableUpgrade, "enable_iap": $enableIap, "iap_price": [4.99, 9.99],
  "download_link": ${downloadLink?.let { "\"$it\"" }}, "countries": [$countries], "free_games": [$freeGames], "packages": [$packages],
  "force_actions": [], "force_update": {"enable": $forceUpdate, "package": "com.example.update"},
  "internal_ad": {$internalAd}, "minute_to_relax": [5]}"""

/**
 * The application the runner created for the current test, cast to the app's own class.
 */
val app: EmulatorApplication
    get() = org.robolectric.RuntimeEnvironment.getApplication() as EmulatorApplication

/** Loads the config into the app's config service, as the last fetch would have cached it. */
fun loadConfig(json: String) = LoopbackServer(mapOf("/config.json" to json.toByteArray())).use { server ->
    app.configService.fetchConfig(server.url("/config.json")).blockingGet().also { waitFor { app.configService.liveData.value != null } }
}

/** The texts shown under the view, in screen order. */
fun texts(view: android.view.View): List<String> = when {
    // isShown also checks the ancestors, so hidden subtrees add nothing. Blank TextViews are
    // dropped as well.
    !view.isShown -> emptyList()
    view is android.widget.TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    // Children in index order, depth first, give the screen order that the list comparisons rely
    // on.
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Drops the purchase singletons that an earlier test's app created, as a new process would. */
fun resetPurchaseSingletons() {
    // Sets the static field named instance to null on both classes by reflection, so getInstance
    // builds a new object the next time it is called.
    for (type in listOf(IapUtils::class.java, com.apps.android.library.iab.client.IAPClient::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Clicks the latest AlertDialog's button, chosen by its DialogInterface constant, and then idles
 * once so the listener's effects run.
 */
fun clickDialogButton(which: Int) {
    (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
    waitFor { true }
}

/** The main screen, with the manifest's Picasso provider started as Android starts it. */
fun mainActivity(): MainActivity {
    org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The main screen's page at the position, once the pager has made it. */
fun page(main: androidx.fragment.app.FragmentActivity, position: Int): androidx.fragment.app.Fragment {
    // Without smooth scroll the page change is immediate. FragmentStateAdapter tags its fragments
    // f plus the item id, and that id equals the position while item ids keep their default.
    main.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.view_pager).setCurrentItem(position, false)
    // Waiting for the view means the page exists and is attached, so requireView on the returned
    // fragment works.
    waitFor { main.supportFragmentManager.findFragmentByTag("f$position")?.view != null }
    return main.supportFragmentManager.findFragmentByTag("f$position")!!
}

/** Runs a database read off the main thread, as Room requires. */
fun <T : Any> onDb(read: () -> T): T = io.reactivex.Single.fromCallable(read).subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet()

/**
 * Counts every row in the games table on an IO thread. use closes the cursor.
 */
fun gameCount() = onDb { app.retrogradeDb.query("SELECT COUNT(*) FROM games", null).use { it.moveToFirst(); it.getInt(0) } }

/** The shown view holding the text, for clicks. */
fun viewWithText(root: android.view.View, text: String): android.view.View {
    val found = ArrayList<android.view.View>()
    // findViewsWithText matches any view whose text contains the given text, ignoring case. The
    // filter below keeps an exact, shown match, and first throws when there is none.
    root.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
    return found.first { it.isShown && (it as android.widget.TextView).text.toString() == text }
}

/** Taps the shown text's nearest view that listens for taps, as a finger would. */
fun tap(root: android.view.View, text: String, long: Boolean = false) {
    // Waits until the text is shown, since viewWithText throws until then.
    waitFor { runCatching { viewWithText(root, text) }.isSuccess }
    var view = viewWithText(root, text)
    // Climbs from the text's view to the nearest ancestor with a click listener, or one that is
    // long-clickable for long taps, so tapping a title reaches its row.
    while (!(if (long) view.isLongClickable else view.hasOnClickListeners())) view = view.parent as android.view.View
    if (long) view.performLongClick() else view.performClick()
}

/**
 * Null when no dialog has been shown yet.
 */
fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog?
