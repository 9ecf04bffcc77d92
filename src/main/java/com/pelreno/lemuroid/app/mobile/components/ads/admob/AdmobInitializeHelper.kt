/*
 * Starts the Mobile Ads SDK with a listener that, once initialization completes, logs each
 * adapter's name, description and latency.
 */
package com.pelreno.lemuroid.app.mobile.components.ads.admob

import android.content.Context
import android.util.Log

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class AdmobInitializeHelper : OnInitializationCompleteListener {

    companion object {

        private const val TAG = "AdmobInitializeHelper"

        fun initialize(context: Context) {
            MobileAds.initialize(context, AdmobInitializeHelper())
        }

    }

    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        val statusMap = initializationStatus.adapterStatusMap
        for (adapterClass in statusMap.keys) {
            // The status is treated as non-null for every key returned by keys, through the !!
            // below.
            val status = statusMap[adapterClass]
            val log = String.format(
                "Adapter name: %s, Description: %s, Latency: %d",
                adapterClass, status!!.description, status.latency
            )
            // Logs one debug line per adapter under TAG.
            Log.d(TAG, log)
        }
    }

}
