/*
 * Ties an Rx subscription to a lifecycle owner: the added observer ignores every event but
 * ON_DESTROY, when it disposes the subscription.
 */
package com.pelreno.lemuroid.app.mobile.components.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.Disposable

/** Disposes the subscription when this owner is destroyed. */
fun LifecycleOwner.ownRx(disposable: Disposable) {
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) disposable.dispose()
    })
}
