/*
 * Checks the two Pro upgrade paths from the home page. The first is the account-based purchase
 * client, which stays unpaid until the test approves one purchase. The second is the subscription
 * billing listener, whose purchase updates alone set or clear the Pro flag. Both paths write
 * Preferences.default, so each step is followed by an isPro check. The account test clears the
 * purchase singletons first, so no account or purchases left by an earlier test carry over.
 */
package com.pelreno.lemuroid

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.apps.android.library.iab.client.IAPClient
import com.pelreno.lemuroid.app.mobile.feature.home.HomeFragment
import com.pelreno.lemuroid.app.utils.iap.IapUtils
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.isPro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProTest {

    /**
     * Reads the latest AlertDialog's list items as strings, and throws if no dialog has been shown
     * yet.
     */
    private fun buyDialogItems() = latestDialog()!!.listView.let { list -> (0 until list.adapter.count).map { list.adapter.getItem(it).toString() } }

    @Test
    fun accountPurchaseFromTheCardStaysUnpaidUntilAPurchaseIsRecorded() = LoopbackServer(mapOf("/slack" to "\"ok\"".toByteArray())).use { server ->
        resetPurchaseSingletons()
        // The config's webhook points at the loopback server, so the report of a successful
        // purchase can be found in server.received.
        loadConfig(configJson(slackWebhook = server.url("/slack")))
        val main = mainActivity()
        val home = page(main, 0).requireView()
        // With no account stored, the upgrade tap must first ask for one under
        // REQUEST_PICK_ACCOUNT.
        tap(home, "Upgrade to Pro: no ads")
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(IAPClient.REQUEST_PICK_ACCOUNT, pick.requestCode)
        // Returns an account name as the chooser would. The buy dialog must then list the two
        // iap_price values as the yearly and forever options.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"))
        waitFor { latestDialog()?.isShowing == true }
        assertEquals(listOf("$4.99 per year", "$9.99 forever"), buyDialogItems())
        // Picking the yearly item without approval leaves the user not Pro.
        latestDialog()!!.listView.performItemClick(null, 0, 0)
        // A single idle pass lets the purchase result callback run before the check.
        waitFor { true }
        assertFalse(Preferences.default.isPro())

        // Approval covers only the next purchase flow. The second tap reuses the saved account and
        // waits for the two-item dialog.
        IAPClient.getInstance(app).approveNextPurchase()
        tap(home, "Upgrade to Pro: no ads")
        waitFor { latestDialog()?.listView?.adapter?.count == 2 }
        // Item 1 is the forever option. Success shows a message dialog and must set Pro.
        latestDialog()!!.listView.performItemClick(null, 1, 1)
        waitFor { latestDialog()?.findViewById<TextView>(android.R.id.message)?.text == main.getString(R.string.text_upgrade_successfully) }
        assertTrue(Preferences.default.isPro())
        // The webhook body must have a text field naming the forever product together with its id.
        assertTrue(server.received.any { it.contains("\"text\"") && it.contains("IAP: Pro Version - Forever (${IapUtils.getProductId(app)})") })
    }

    @Test
    fun subscriptionWithoutPlayStoreShowsNothingAndPurchaseUpdatesDecidePro() {
        // With enable_upgrade on, the tap must show no dialog in this environment; fifty idle
        // passes give any dialog time to appear before asserting none did.
        loadConfig(configJson(enableUpgrade = true))
        val main = mainActivity()
        val home = page(main, 0) as HomeFragment
        tap(home.requireView(), "Upgrade to Pro: no ads")
        repeat(50) { waitFor { true } }
        assertNull(latestDialog())
        assertFalse(Preferences.default.isPro())

        // Calls the fragment's billing listener directly, as the billing library would after a
        // purchase.
        val utils = home.subscriptionUtils
        // An owned subscription (purchaseState 0), already acknowledged, in the JSON form that
        // Purchase parses.
        val owned = Purchase("""{"productId": "sub_month", "purchaseToken": "token", "purchaseState": 0, "acknowledged": true}""", "signature")
        utils.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(owned))
        assertTrue(Preferences.default.isPro())
        // A cancelled result with no purchases clears Pro, and ITEM_ALREADY_OWNED with a null list
        // must also leave it cleared.
        utils.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
        assertFalse(Preferences.default.isPro())
        utils.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED).build(), null)
        assertFalse(Preferences.default.isPro())
    }
}
