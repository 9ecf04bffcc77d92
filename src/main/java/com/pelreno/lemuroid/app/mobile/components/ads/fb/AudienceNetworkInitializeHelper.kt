/*
 * Initializes the Audience Network SDK once and logs the result message from its init callback.
 */
package com.pelreno.lemuroid.app.mobile.components.ads.fb

import android.content.Context
import android.util.Log

import com.facebook.ads.AudienceNetworkAds

class AudienceNetworkInitializeHelper : AudienceNetworkAds.InitListener {

    companion object {

        private const val TAG = "FanInitializeHelper"

        fun initialize(context : Context) {
            // Skips building settings when the SDK reports it is already initialized, so repeated
            // calls register no extra listener.
            if (!AudienceNetworkAds.isInitialized(context)) {
                AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(AudienceNetworkInitializeHelper())
                    .initialize()
            }
        }
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult) {
        Log.d(TAG, result.message)
    }
}
