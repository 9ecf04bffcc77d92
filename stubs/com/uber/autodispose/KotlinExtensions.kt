/* Stand-in for AutoDispose's Kotlin extension (autodispose-ktx is not served at 1.4.0): hands on to AutoDispose's core. */
package com.uber.autodispose

import io.reactivex.Single

fun <T> Single<T>.autoDisposable(provider: ScopeProvider): SingleSubscribeProxy<T> = `as`(AutoDispose.autoDisposable(provider))
