/*
 * Wraps a Google Play BillingClient to sell and restore the pro upgrade, storing the outcome with
 * prefs.setPro. A sale runs connectionGooglePlay, then querySkuDetails, whose results fill a
 * chooser dialog. Picking a row launches the billing flow, and Play reports back through
 * onPurchasesUpdated, which acknowledges new purchases and calls the stored SubscriptionListener.
 * The listener, the chosen skuDetail, the sku type and the isConneted flag are mutable state
 * shared by these callbacks, so makePurchase must set them before the dialog and purchase
 * callbacks fire. checkHasPurchaseAcknowledged rebuilds pro status from active purchases and also
 * serves the license check and the already-owned path.
 */
package com.pelreno.lemuroid.app.utils.subscription

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.components.theme.ThemeUtils
import com.pelreno.lemuroid.app.mobile.extensions.pricePeriodMonth
import com.pelreno.lemuroid.app.mobile.extensions.parseSubscriptionPeriod
import com.pelreno.lemuroid.app.mobile.extensions.toast
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.utils.iap.IapUtils
import com.pelreno.lemuroid.app.utils.prefs.Preferences
import com.pelreno.lemuroid.app.utils.prefs.setPro
import com.uber.autodispose.android.lifecycle.autoDispose
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SubscriptionUtils(private val context: Context, private val configService: UIConfigService) :
    PurchasesUpdatedListener {

    /**
     * Built once in init and reused for every connection, query, consume and acknowledge. It is
     * internal because ClearSubscriptionHistoryPurchaseHistoryListener calls consumeAsync on it
     * directly.
     */
    internal var billingClient: BillingClient
    private val prefs by lazy { Preferences.default }
    /**
     * Set by makePurchase and cleared to null after a success, a restore or a cancel, so later
     * callbacks find no listener until makePurchase sets one again.
     */
    private var listener: SubscriptionListener? = null
    /**
     * The SKU picked in the dialog, kept so that the acknowledge callback can pass it to
     * buyProSuccess.
     */
    private var skuDetail: SkuDetails? = null
    /**
     * The sku type used by querySkuDetails; it defaults to subscriptions and setType changes it
     * for later queries.
     */
    private var type = BillingClient.SkuType.SUBS
    /**
     * Becomes true only after a successful connection made without isCheckLicense. Once it is
     * true, connectionGooglePlay skips startConnection, and while it is false the dialog refuses
     * to launch a purchase.
     */
    private var isConneted = false

    init {
        val builder = BillingClient.newBuilder(context)
        // Registering this object routes every result of launchBillingFlow to onPurchasesUpdated.
        builder.setListener(this)
        // The billing library requires pending-purchase support to be enabled before build().
        builder.enablePendingPurchases()

        billingClient = builder.build()
    }

    fun setType(type: String) {
        this.type = type
    }

    private fun handleConsumablePurchasesAsync(purchase: Purchase) {
        val consumeContent = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.consumeAsync(consumeContent) { billingResult, _ ->
            billingResult.responseCode
        }
    }

    /**
     * On response code 0 (OK), it marks the user pro, passes the selected skuDetail to the
     * listener's buyProSuccess and drops the listener. Any other code is only logged, so pro is
     * not set on that path.
     */
    private fun acknowledgeNonConsumablePurchasesAsync(purchase: Purchase) {
        val acknowledge = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(
            acknowledge,
            object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                    if (billingResult.responseCode != 0) {
                        Log.d("acknowledgePurchase", "" + billingResult.responseCode)
                    } else {
                        prefs.setPro(true)
                        listener?.buyProSuccess(skuDetail)
                        listener = null
                    }
                }
            }
        )
    }

    /**
     * Emits whether the billing client can be used. The first call starts the connection; a
     * disconnect or setup code 6 (ERROR) emits false and completes. After that, calls reuse the
     * client and emit only while it isReady. With isCheckLicense, the emitted value is instead the
     * result of checkHasPurchaseAcknowledged. The work is subscribed on the io scheduler.
     */
    fun connectionGooglePlay(isCheckLicense: Boolean = false): Flowable<Boolean> {
        return Flowable.create(
            object : FlowableOnSubscribe<Boolean> {
                override fun subscribe(emitter: FlowableEmitter<Boolean>) {
                    if (!isConneted) {
                        billingClient.startConnection(
                            object : BillingClientStateListener {
                                override fun onBillingServiceDisconnected() {
                                    Log.d("GooglePlay", "Disconnected to billing services")
                                    emitter.onNext(false)
                                    emitter.onComplete()
                                }

                                override fun onBillingSetupFinished(billingResult: BillingResult) {
                                    when (billingResult.responseCode) {
                                        // With isCheckLicense, the value reflects the license
                                        // rather than the connection. For example, a working
                                        // connection with no acknowledged purchase emits false,
                                        // and isConneted stays unchanged.
                                        0 -> if (isCheckLicense) {
                                            val status = checkHasPurchaseAcknowledged()
                                            if (status) {
                                                emitter.onNext(true)
                                            } else {
                                                emitter.onNext(false)
                                            }
                                        } else {
                                            // Qualified with this@SubscriptionUtils because this
                                            // code runs inside the anonymous state listener.
                                            // Setting it lets later subscriptions skip
                                            // startConnection.
                                            this@SubscriptionUtils.isConneted = true
                                            emitter.onNext(true)
                                        }
                                        6 -> {
                                            Log.d("GooglePlay", "Disconnected to billing services")
                                            emitter.onNext(false)
                                            emitter.onComplete()
                                        }
                                    }
                                }
                            }
                        )
                    } else {
                        if (billingClient.isReady) {
                            if (isCheckLicense) {
                                val status = checkHasPurchaseAcknowledged()
                                if (status) {
                                    emitter.onNext(true)
                                } else {
                                    emitter.onNext(false)
                                }
                            } else {
                                isConneted = true
                                emitter.onNext(true)
                            }
                        }
                    }
                }
            },
            BackpressureStrategy.LATEST
        ).subscribeOn(Schedulers.io())
    }

    /**
     * Looks up details for the given product ids using the current type and emits the list once. A
     * null or empty list, or response code 6, becomes an error with the message "Connection
     * fail!". The query is only sent when billingClient.isReady.
     */
    fun querySkuDetails(iap: List<String>): Flowable<List<SkuDetails>> {
        return Flowable.create(
            object : FlowableOnSubscribe<List<SkuDetails>> {
                override fun subscribe(emitter: FlowableEmitter<List<SkuDetails>>) {
                    if (billingClient.isReady) {
                        val skuList = ArrayList<String>()
                        skuList.addAll(iap)

                        val params = SkuDetailsParams.newBuilder()
                        params.setSkusList(skuList).setType(type)

                        billingClient.querySkuDetailsAsync(
                            params.build(),
                            object : SkuDetailsResponseListener {
                                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                                    if (billingResult.responseCode == 0) {
                                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                            emitter.onNext(skuDetailsList)
                                        } else emitter.onError(Throwable("Connection fail!"))
                                    } else if (billingResult.responseCode == 6) {
                                        emitter.onError(Throwable("Connection fail!"))
                                    }
                                }
                            }
                        )
                    }
                }
            },
            BackpressureStrategy.LATEST
        ).subscribeOn(Schedulers.io())
    }

    /**
     * Stores the listener, connects, then queries iap and shows the chooser on the main thread.
     * flatMap runs querySkuDetails for every value the connection emits, and autoDispose ends the
     * chain with lifecycle. Any error from connecting or querying is printed and onFailed is
     * called if it was given.
     */
    fun makePurchase(
        iap: List<String>,
        lifecycle: LifecycleOwner,
        context: Context,
        listener: SubscriptionListener,
        onFailed: (() -> Unit)? = null
    ): Disposable {
        this.listener = listener
        return connectionGooglePlay().flatMap {
            querySkuDetails(iap)
        }.observeOn(AndroidSchedulers.mainThread()).autoDispose(lifecycle).subscribe(
            { skuDetailsList -> showBuyProDialog(context, skuDetailsList) },
            {
                it.printStackTrace()
                onFailed?.let { it1 -> it1() }
            }
        )
    }

    private fun showBuyProDialog(context: Context, skuDetailsList: List<SkuDetails>) {
        val themeUtils = ThemeUtils(context)
        val themeId = themeUtils.getCurrentDialogThemeId()

        // The !! depends on a non-empty list, which querySkuDetails ensures by turning an empty
        // result into an error.
        val maxMonthFee = skuDetailsList.map { it.pricePeriodMonth }.maxOrNull()!!
        val descriptionList = mutableListOf<CharSequence>()
        for (skuDetail in skuDetailsList) {
            // The SKU with the largest pricePeriodMonth shows no discount. For example, with
            // values 10 and 6, the second row reads its price, its period and a discount of 100 -
            // 6 / 10 * 100 = 40, truncated by toInt.
            if (skuDetail.pricePeriodMonth < maxMonthFee) {
                val percentDiscount =
                    (100f - (skuDetail.pricePeriodMonth.toFloat() / maxMonthFee.toFloat() * 100f)).toInt().toString()
                val description = "${skuDetail.getPrice()} / ${skuDetail.parseSubscriptionPeriod(context)}" +
                    " (${context.getString(R.string.text_discount, percentDiscount)})"
                descriptionList.add(description)
            } else {
                val description = "${skuDetail.getPrice()} / ${skuDetail.parseSubscriptionPeriod(context)}"
                descriptionList.add(description)
            }
        }

        val builder = AlertDialog.Builder(context, themeId)
        builder.setTitle(context.getString(R.string.title_buy_pro_false))
        // which is the index of the clicked row, and rows keep the order of skuDetailsList, so it
        // selects the matching SkuDetails.
        builder.setItems(descriptionList.toTypedArray()) { _, which ->
            if (this.isConneted) {
                // Stored before launching so that the acknowledge callback can report this SKU to
                // buyProSuccess.
                this.skuDetail = skuDetailsList[which]
                launchPurchaseFlow(this.skuDetail!!, context)
            } else context.toast("GooglePlay : Disconnected to billing services")
        }

        builder.show()
    }

    private fun launchPurchaseFlow(skuDetails: SkuDetails, context: Context) {
        val flowRequest = BillingFlowParams.newBuilder()
        flowRequest.setSkuDetails(skuDetails)
        // launchBillingFlow needs an Activity; any other context throws IllegalArgumentException
        // at the moment the row is clicked.
        if (context is FragmentActivity) {
            billingClient.launchBillingFlow(context, flowRequest.build())
        } else {
            throw IllegalArgumentException("Context must be instance of activity")
        }
    }

    /**
     * Receives the result of launchBillingFlow. On OK, each PURCHASED item is either acknowledged,
     * with pro and the listener's success following in the acknowledge callback, or, if already
     * acknowledged, sets pro without notifying the listener. Purchases in any other state, such as
     * pending, are left alone.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            0 -> {
                if (purchases != null) {
                    for (purchase in purchases) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                if (!purchase.isAcknowledged) {
                                    acknowledgeNonConsumablePurchasesAsync(purchase)
                                } else {
                                    prefs.setPro(true)
                                    listener = null
                                }
                            }
                        }
                    }
                }
            }
            // Play reports the item as already owned. Pro is restored and recoverPro is called
            // only if an acknowledged purchase is found; otherwise checkHasPurchaseAcknowledged
            // has already stored pro as false and the listener is kept.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val isPro = checkHasPurchaseAcknowledged()
                if (isPro) {
                    prefs.setPro(true)
                    listener?.recoverPro()
                    listener = null
                }
            }
            // A cancel stores pro as false and drops the listener, whatever the earlier state was.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.d("onPurchaseUpdate", "User canceled")
                prefs.setPro(false)
                listener = null
            }
            else -> Log.d("onPurchaseUpdated", "" + billingResult.responseCode)
        }
    }

    /**
     * Runs the synchronous queryPurchases, first for subscriptions and then for in-app items, and
     * returns true at the first acknowledged purchase. The answer is also written to prefs, so a
     * false return clears pro. A failed or null query simply falls through to the next step.
     */
    internal fun checkHasPurchaseAcknowledged(): Boolean {
        val activeSubsResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        if (activeSubsResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val purchases = activeSubsResult.purchasesList
            purchases?.let {
                for (purchase in it) {
                    if (purchase != null) {
                        if (purchase.isAcknowledged) {
                            prefs.setPro(true)
                            return true
                        }
                    }
                }
            }
        }
        val activePurResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (activePurResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val purchases = activePurResult.purchasesList
            purchases?.let {
                for (purchase in it) {
                    if (purchase != null) {
                        if (purchase.isAcknowledged) {
                            prefs.setPro(true)
                            return true
                        }
                    }
                }
            }
        }

        prefs.setPro(false)
        return false
    }

    /**
     * Entry point for an activity: it sells the products in configService.subPackage. On success
     * it stores pro and reports the product label and period, product id, price, store name and
     * countryCode through configService. A restore asks the user to restart. A context that is not
     * a FragmentActivity does nothing.
     */
    fun makePurchase(lifecycle: LifecycleOwner, context: Context) {
        if (context !is FragmentActivity) return
        val appName = context.getString(R.string.app_name)
        val countryCode = configService.location.countryCode
        makePurchase(
            configService.subPackage,
            lifecycle,
            context,
            object : SubscriptionListener {
                override fun buyProSuccess(skuDetails: SkuDetails?) {
                    prefs.setPro(true)

                    configService.sendMessageSlack(
                        appName,
                        "$PRODUCT_NAME - ${skuDetails!!.parseSubscriptionPeriod(context)}",
                        IapUtils.getProductId(context),
                        skuDetails.price,
                        "Google",
                        countryCode
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .autoDispose(lifecycle)
                        .subscribe(
                            { Log.e("sendMessageSlack", "Success") },
                            { it.printStackTrace() }
                        )
                }

                // Reached after ITEM_ALREADY_OWNED once an acknowledged purchase has been found.
                override fun recoverPro() {
                    prefs.setPro(true)
                    showRequestRestart(context)
                }

                override fun onError(e: Exception?) {
                    e?.printStackTrace()
                }
            }
        )
    }

    /**
     * Shows a dialog that cannot be cancelled, whose only button restarts the app, so pro status
     * is read again at startup.
     */
    fun showRequestRestart(activity: FragmentActivity) {
        val themeUtils = ThemeUtils(activity)
        val themeId = themeUtils.getCurrentDialogThemeId()

        val builder = AlertDialog.Builder(activity, themeId)
        builder.setMessage(R.string.text_upgrade_successfully)
        builder.setCancelable(false)
        builder.setPositiveButton(
            R.string.text_restart
        ) { _, _ ->
            // Relaunch the app so the pro state is picked up
            activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
                // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task and
                // discards the old back stack.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(it)
            }
            // Closes this activity and those below it in its task; this runs even when the package
            // has no launch intent.
            activity.finishAffinity()
        }
        builder.show()
    }

    /**
     * Connects without the license check, then for each emitted value queries in-app purchase
     * history and hands it to ClearSubscriptionHistoryPurchaseHistoryListener, which consumes
     * every record. Errors are ignored, and the returned Disposable is not bound to any lifecycle,
     * so the caller must dispose of it.
     */
    fun clearSubscriptionHistory(): Disposable {
        return connectionGooglePlay(false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    billingClient.queryPurchaseHistoryAsync(
                        BillingClient.SkuType.INAPP,
                        ClearSubscriptionHistoryPurchaseHistoryListener(this)
                    )
                },
                { }
            )
    }

    companion object {
        /**
         * Product label used in the sale report sent by makePurchase.
         */
        const val PRODUCT_NAME = "Pro Subscription"
    }

    /**
     * buyProSuccess receives the dialog's chosen SKU after acknowledgement succeeds, and
     * recoverPro follows an ITEM_ALREADY_OWNED result that is confirmed by an acknowledged
     * purchase.
     */
    interface SubscriptionListener {
        fun buyProSuccess(skuDetails: SkuDetails?)
        fun recoverPro()
        fun onError(e: Exception?)
    }
}
