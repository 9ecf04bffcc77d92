/* Stand-in for AutoDispose's lifecycle Kotlin extensions (not served at 1.4.0): they hand on to AutoDispose's core. */
package com.uber.autodispose.android.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.FlowableSubscribeProxy
import io.reactivex.Flowable

fun LifecycleOwner.scope(): AndroidLifecycleScopeProvider = AndroidLifecycleScopeProvider.from(this)

fun Lifecycle.scope(): AndroidLifecycleScopeProvider = AndroidLifecycleScopeProvider.from(this)

fun <T> Flowable<T>.autoDispose(owner: LifecycleOwner): FlowableSubscribeProxy<T> = `as`(AutoDispose.autoDisposable(owner.scope()))
