/*
 * Stand-in for the pay-with-account purchase client (not served here), a billing service that is not
 * rebuilt: it keeps the account picked in the system chooser and the purchases recorded for it, and
 * answers unpaid. Only a test's call to approveNextPurchase() lets the next purchase flow be paid.
 */
package com.apps.android.library.iab.client

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent

class IAPClient private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("iap_client", Context.MODE_PRIVATE)
    private var purchases: Set<String> = emptySet()
    private var approveNext = false

    fun getEmail(): String? = prefs.getString(KEY_EMAIL, null)

    fun pickAccount(activity: Activity) {
        val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
        activity.startActivityForResult(intent, REQUEST_PICK_ACCOUNT)
    }

    fun onAccountPickResult(intent: Intent?) {
        intent?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.let { prefs.edit().putString(KEY_EMAIL, it).apply() }
    }

    fun checkPurchase(email: String, onChecked: () -> Unit) {
        purchases = prefs.getStringSet(email, emptySet())!!
        onChecked()
    }

    fun isPurchaseNotEmpty() = purchases.isNotEmpty()

    fun launchPurchaseFlow(
        productId: String,
        productName: String,
        price: Float,
        activity: Activity,
        listener: OnIAPResultListener,
        betaTester: Boolean = false
    ) {
        val email = getEmail()
        val paid = approveNext && email != null
        approveNext = false
        if (paid) prefs.edit().putStringSet(email, prefs.getStringSet(email, emptySet())!! + productId).apply()
        listener.onResult(paid)
    }

    /** For tests only: the next purchase flow is paid. */
    fun approveNextPurchase() {
        approveNext = true
    }

    fun interface OnIAPResultListener {
        fun onResult(isSuccess: Boolean)
    }

    companion object {
        const val REQUEST_PICK_ACCOUNT = 7001
        private const val KEY_EMAIL = "email"
        private var instance: IAPClient? = null
        var countryCode = ""
            private set

        fun getInstance(context: Context) = instance ?: IAPClient(context.applicationContext).also { instance = it }

        fun setCountryCode(code: String) {
            countryCode = code
        }
    }
}
