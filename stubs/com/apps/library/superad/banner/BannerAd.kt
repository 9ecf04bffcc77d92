/* Stand-in for the house-ad library's banner (not served here): house ads are not rebuilt, none is available. */
package com.apps.library.superad.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class BannerAd(context: Context) {
    private var listener: BannerListener? = null

    fun setListener(listener: BannerListener) {
        this.listener = listener
    }

    fun prepare() {
        Handler(Looper.getMainLooper()).post { listener?.onError(IllegalStateException("No house ad is available")) }
    }

    interface BannerListener {
        fun onShow()
        fun onReady(view: View)
        fun onError(throwable: Throwable)
    }
}
