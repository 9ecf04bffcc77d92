/*
 * Builds RxJava tick streams on the computation scheduler: a finite per-second countdown and an
 * open-ended counter. The counter's value lives in the shared field currentSecond, so it carries
 * on across subscriptions. updatePauseState flips an atomic flag that makes the counter drop ticks
 * while it is set.
 */
package com.pelreno.lemuroid.app.utils.interstitial

import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CountingUtils() {
    private var isPause = AtomicBoolean(false)
    private var currentSecond = 0

    fun countdownSecond(countdownFrom: Long): Flowable<Long> {
        return Flowable.interval(1, TimeUnit.SECONDS, Schedulers.computation())
            .map {
                // interval emits 0, 1, 2… each second, so countdownFrom 3 yields 3, 2, 1, 0.
                countdownFrom - it
            }
            .takeUntil {
                it == 0L

            }

    }


    fun counting(period: Long, timeUnit: TimeUnit): Flowable<Int> {
        return Flowable.interval(period, timeUnit, Schedulers.computation())
            .filter {
                // Dropped ticks never reach map, so the count stays frozen while paused.
                !isPause.get()
            }
            .map {
                currentSecond += 1
                currentSecond
            }
    }

    fun updatePauseState(isPause: Boolean) {
        this.isPause.set(isPause)
    }
}
