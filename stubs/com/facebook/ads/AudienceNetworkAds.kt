/* Stand-in for Facebook Audience Network's initialiser (not served here): initialises once and reports it. */
package com.facebook.ads

import android.content.Context

object AudienceNetworkAds {
    private var initialized = false

    fun isInitialized(context: Context) = initialized

    fun buildInitSettings(context: Context) = InitSettingsBuilder()

    class InitSettingsBuilder internal constructor() {
        private var listener: InitListener? = null

        fun withInitListener(listener: InitListener) = apply { this.listener = listener }

        // This stub marks itself initialised and calls the listener synchronously, while Audience
        // Network reports initialisation asynchronously.
        fun initialize() {
            initialized = true
            listener?.onInitialized(InitResult("Audience Network initialized"))
        }
    }

    interface InitListener {
        fun onInitialized(result: InitResult)
    }

    class InitResult(val message: String)
}
