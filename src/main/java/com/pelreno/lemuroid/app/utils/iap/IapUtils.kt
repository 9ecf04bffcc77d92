/*
 * Wraps the IAPClient payment library to check, cache and buy a pro upgrade, and shows the dialogs
 * around it. The pro flag lives in Preferences.default, so checkPurchase asks the client only
 * while KEY_IS_PRO is absent. launchPurchaseFlow needs an account email: without one it stores the
 * listener and price list and calls pickAccount, and the caller must pass the picker's result to
 * onAccountPickResult, which restarts the flow. With an email it reports an earlier purchase
 * through recoverPro, or lets the user pick a price and reports the purchase through resultBuy.
 */
package com.pelreno.lemuroid.app.utils.iap

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.apps.android.library.iab.client.IAPClient
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.isPro
import com.pelreno.lemuroid.app.utils.prefs.setPro
import java.util.Locale

class IapUtils(val context: Context) {

    interface IapUtilsListener {
        fun resultBuy(isSuccess: Boolean, price: Float, type: String)
        fun recoverPro()
    }

    /**
     * Created on first use with the constructor's context, which for the shared instance is the
     * first context given to getInstance.
     */
    private val payment by lazy {
        IAPClient.getInstance(context)
    }

    /**
     * Carries the price list from launchPurchaseFlow to onAccountPickResult; each launch
     * overwrites the previous list.
     */
    private val bundle = Bundle()

    /**
     * Set only on the account-pick branch, and onAccountPickResult needs it non-null.
     */
    private var listener: IapUtilsListener? = null

    fun checkPurchase(
        email: String,
        action: (Boolean) -> Unit
    ) {
        // A stored value wins even when false, so a cached non-pro result is not rechecked here.
        if (Preferences.default.contains(KEY_IS_PRO)) {
            action(Preferences.default.isPro())
        } else {
            payment.checkPurchase(email) {
                val isPurchased = payment.isPurchaseNotEmpty()
                Preferences.default.setPro(isPurchased)
                action(isPurchased)
            }
        }
    }

    fun getEmail(): String? {
        return payment.getEmail()
    }

    fun isPurchased(): Boolean {
        return Preferences.default.isPro()
    }

    fun launchPurchaseFlow(
        context: Context, priceList: List<Float>, listener: IapUtilsListener
    ) {

        if (context !is FragmentActivity) {
            throw IllegalArgumentException("Context must be instance of activity")
        }
        bundle.putAll(bundleOf("priceList" to priceList))
        val emailRecover = getEmail()
        // Without a known email the flow stops here and resumes from onAccountPickResult once an
        // account is chosen.
        if (emailRecover.isNullOrEmpty()) {
            //in case user want recover pro version, please make sure we ask user to pick account
            this.listener = listener
            payment.pickAccount(context)
        } else {
            checkPurchase(emailRecover) {
                if (it) {
                    listener.recoverPro()
                    return@checkPurchase
                }
                showBuyProDialog(context, priceList) { price, productName ->
                    payment.launchPurchaseFlow(
                        getProductId(context),
                        "${PRODUCT_NAME}${productName}",
                        price,
                        context,
                        IAPClient.OnIAPResultListener {
                            // Only a successful purchase sets the pro flag; the listener hears
                            // both outcomes, with the chosen price and suffix.
                            if (it) {
                                Preferences.default.setPro(it)
                            }
                            listener.resultBuy(it, price, productName)
                        },
                        betaTester = false
                    )
                }
            }
        }
    }

    fun showBuyProDialog(
        context: Context, priceList: List<Float>, onConfirm: (price: Float, productName: String) -> Unit
    ) {
        // For example [2.99, 9.99] lists a yearly 2.99 and a forever 9.99; tapping the second
        // calls onConfirm(9.99, " - Forever"), so the purchase is named "Pro Version - Forever".
        val items = priceList.mapIndexed { index, price ->
            if (index == 1) {
                //index 1, for permanent version
                context.getString(R.string.text_price_forever, price.toString())
            } else {
                context.getString(R.string.text_price_year, price.toString())
            }
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.title_buy_pro_false))
            .setItems(items.toTypedArray()) { dialog, which ->
                onConfirm(priceList[which], if (which == 1) " - Forever" else " - Year")
            }.show()
    }

    fun onAccountPickResult(intent: Intent?, context: Context) {
        // A missing intent or an empty authAccount extra means no account was chosen, so nothing
        // resumes.
        if (intent?.getStringExtra("authAccount").isNullOrEmpty()) {
            return
        }
        payment.onAccountPickResult(intent)
        val priceList = bundle["priceList"] as List<Float>?
        if (priceList.isNullOrEmpty()) {
            return
        }
        launchPurchaseFlow(context, priceList, listener!!)
    }

    fun showRequestRestart(activity: FragmentActivity) {
        MaterialAlertDialogBuilder(activity).apply {
            this.setMessage(R.string.text_upgrade_successfully)
            this.setCancelable(false)
            this.setPositiveButton(R.string.text_restart) { _, _ ->
                // Relaunch the app from its launcher entry point
                val launchIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                // Closing every activity in this task first means the launcher activity starts on
                // a fresh stack; if the package has no launch intent, the app just closes.
                activity.finishAffinity()
                launchIntent?.let { activity.startActivity(it) }
            }
            this.show()
        }
    }

    fun showRequestRestart(context: Context, onConfirm: () -> Unit) {
        MaterialAlertDialogBuilder(context).apply {
            this.setMessage(R.string.text_upgrade_successfully)
            this.setCancelable(false)
            this.setPositiveButton(R.string.text_restart) { _, _ -> onConfirm() }
            this.show()
        }
    }

    companion object {
        private var instance: IapUtils? = null
        const val PRODUCT_NAME = "Pro Version"
        const val KEY_IS_PRO = "KEY_IS_PRO"
        const val KEY_BACKUP_TIME = "KEY_BACKUP_TIME"

        /**
         * Double-checked creation under a class lock; the first context passed is kept and later
         * arguments are ignored.
         */
        fun getInstance(context: Context): IapUtils {
            if (instance == null) {
                synchronized(IapUtils::class.java) {
                    if (instance == null) {
                        instance = IapUtils(context)
                    }
                }
            }
            return instance!!
        }

        fun getProductId(context: Context): String {
            // Lowercases with the default locale and turns spaces into underscores, so an app name
            // "My App" gives "my_app_pro_version".
            val appName = context.getString(R.string.app_name).lowercase(Locale.getDefault())
            return appName.replace(" ", "_") + "_pro_version"
        }
    }
}
