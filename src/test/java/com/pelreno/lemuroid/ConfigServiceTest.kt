/*
 * Feeds UIConfigService a config built by configJson and checks the values its getters derive, the
 * choices made by location and the webhook message. The second test checks the fallbacks when no
 * config has been loaded.
 */
package com.pelreno.lemuroid

import com.pelreno.lemuroid.app.shared.config.UIConfigService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigServiceTest {
    private fun game(id: String, title: String) =
        """{"id": "$id", "type": "gba", "title": "$title", "thumbnail": "t", "rom": "r", "price": 1.5, "rate_us": false}"""

    @Test
    fun fetchedConfigIsParsedCachedAndAnswersTheGetters() = LoopbackServer(mapOf("/slack" to "\"ok\"".toByteArray())).use { slack ->
        val json = configJson(
            enableUpgrade = true, slackWebhook = slack.url("/slack"), countries = "\"vn\"", downloadLink = "https://roms.example",
            freeGames = game("dup", "Free copy"),
            packages = """{"id": "p", "title": "P", "thumbnail": "", "price": 2, "list": [${game("dup", "Package copy")}, ${game("only", "Only")}]}""",
            internalAd = """"enable": true, "ads": {"vn": {"icon": "", "title": "VN", "uri": "vn"}, "default": {"icon": "", "title": "Any", "uri": "any"}}"""
        )
        val config = loadConfig(json)
        val service = app.configService
        // A freshly made service already holds the parsed config, so the config is cached beyond
        // the instance that fetched it.
        assertEquals(config, UIConfigService(app).liveData.value)
        assertEquals(listOf(4.99f, 9.99f), service.payPalIapPrice)
        // A price of 1.5 is formatted as "$1.50".
        assertEquals("\$1.50", config.freeGames.single().pricingText)
        assertTrue(service.isEnableUpgrade && service.isEnableBuyPro && service.isTimeToRelax(5))
        assertFalse(service.isTesting || service.isEnableForceUpdate || service.isEnableSentry)
        assertEquals("com.example.update", service.packageIdForceUpdate)
        assertEquals(listOf("sub_month", "sub_year"), service.subPackage)
        // "dup" appears both in the free games and in a package; the free copy's title wins, and
        // each game maps to its title, type and thumbnail.
        assertEquals(mapOf("dup" to Triple("Free copy", "gba", "t"), "only" to Triple("Only", "gba", "t")), service.gamesData)

        assertEquals("VN", service.getInternalAd("vn")?.title)
        // A country without its own entry gets the default ad.
        assertEquals("Any", service.getInternalAd("fr")?.title)
        service.updateLocation("vn")
        // Only countries listed in the config, here "vn", count as supported.
        assertTrue(service.isCountrySupport)
        service.updateLocation("us")
        assertFalse(service.isCountrySupport)
        assertEquals("us", service.fetchLocation().blockingGet().countryCode)

        assertEquals("ok", service.sendMessageSlack("Emulator", "Pro", "id", "$1", "Google", "us").blockingFirst())
        // The message names the app with its package, the IAP with its id, and the price with the
        // store and country, one item per line.
        assertTrue(slack.received.any { it.contains("\"text\":\"App: Emulator (com.example.emulator)\\nIAP: Pro (id)\\nPrice: \$1 (Google - us)\"") })
    }

    @Test
    fun withoutConfigTheGettersFallBack() {
        val service = UIConfigService(app)
        assertTrue(service.isEnableIap && service.isEnableBuyPro)
        assertFalse(service.isTesting || service.isCountrySupport || service.isTimeToRelax(5))
        assertNull(service.getInternalAd("vn"))
        assertTrue(service.gamesData.isEmpty())
        // Without a config there is no webhook, and the call emits an empty string.
        assertEquals("", service.sendMessageSlack("a", "b", "c", "d", "e", "f").blockingFirst())
        loadConfig(configJson(internalAd = """"enable": false, "ads": {"default": {"icon": "", "title": "Any", "uri": "any"}}"""))
        // With the internal ad disabled, even the default entry is not returned.
        assertNull(app.configService.getInternalAd("vn"))
    }
}
