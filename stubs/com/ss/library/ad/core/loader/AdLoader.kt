/*
 * Stand-in for the app's ad library (com.ss.library.ad, not served here): loaders hold their sources,
 * load tries each in turn and reports loaded or failed; showing a loaded ad reports closed.
 */
package com.ss.library.ad.core.loader

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ss.library.ad.core.ContentAction
import com.ss.library.ad.core.source.AdSource
import com.ss.library.ad.core.source.BannerSource
import com.ss.library.ad.core.source.InterstitialSource
import com.ss.library.ad.core.source.RewardedSource

abstract class AdLoader<S : AdSource>(sources: List<S>) {
    private var sources = sources
    protected var loadedSource: S? = null
    private var onLoaded: ContentAction? = null
    private var onFailed: ContentAction? = null
    private var onClosed: ContentAction? = null
    private var onShowFailed: ContentAction? = null

    fun setSources(vararg sources: S) {
        this.sources = sources.toList()
    }

    /** Drops the ad and the callbacks when the owner is destroyed. */
    fun onInit(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                loadedSource = null
                onLoaded = null
                onFailed = null
                onClosed = null
                onShowFailed = null
            }
        })
    }

    fun onAdActionListener(action: ContentAction) {
        onLoaded = action
    }

    fun onAdFailedListener(action: ContentAction) {
        onFailed = action
    }

    fun onAdClosedListener(action: ContentAction) {
        onClosed = action
    }

    fun onAdShowFailedListener(action: ContentAction) {
        onShowFailed = action
    }

    fun isLoaded() = loadedSource != null

    fun load(context: Context) {
        loadedSource = null
        loadFrom(context, 0)
    }

    private fun loadFrom(context: Context, index: Int) {
        if (index == sources.size) {
            onFailed?.onAction()
            return
        }
        val source = sources[index]
        source.load(context) { loaded ->
            if (loaded) {
                loadedSource = source
                onLoaded?.onAction()
            } else {
                loadFrom(context, index + 1)
            }
        }
    }

    fun onShowAd(activity: Activity) {
        if (loadedSource == null) {
            onShowFailed?.onAction()
            return
        }
        loadedSource = null
        Handler(Looper.getMainLooper()).post {
            onWatched()
            onClosed?.onAction()
        }
    }

    protected open fun onWatched() {}
}

class BannerLoader(vararg sources: BannerSource) : AdLoader<BannerSource>(sources.toList()) {
    val bannerView: View
        get() = checkNotNull(loadedSource?.view) { "No banner is loaded" }
}

class InterstitialLoader(vararg sources: InterstitialSource) : AdLoader<InterstitialSource>(sources.toList())

class RewardedLoader(vararg sources: RewardedSource) : AdLoader<RewardedSource>(sources.toList()) {
    private var onRewardEarned: ContentAction? = null

    fun onRewardEarnedListener(action: ContentAction) {
        onRewardEarned = action
    }

    override fun onWatched() {
        onRewardEarned?.onAction()
    }
}
