/*
 * Consumes every record returned by a purchase-history query, so that the same items can be bought
 * again. SubscriptionUtils.clearSubscriptionHistory hands an instance of this listener to
 * queryPurchaseHistoryAsync, and each consume runs on that SubscriptionUtils' shared
 * billingClient.
 */
package com.pelreno.lemuroid.app.utils.subscription

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener

internal class ClearSubscriptionHistoryPurchaseHistoryListener(
    private val utils: SubscriptionUtils
) : PurchaseHistoryResponseListener {

    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?
    ) {
        // A non-OK result or a null list consumes nothing. Each record's purchaseToken is consumed
        // in its own request, and the outcome of each consume leads to no further action.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchaseHistoryRecordList != null
        ) {
            for (record in purchaseHistoryRecordList) {
                if (record != null) {
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(record.purchaseToken)
                        .build()
                    utils.billingClient.consumeAsync(
                        consumeParams
                    ) { result, _ ->
                        if (result.responseCode == 0) {
                            // consume ok
                        }
                    }
                }
            }
        }
    }
}
