package com.pelreno.lemuroid.app.utils.interstitial

import h.a.N.a as Schedulers
import h.a.i_2 as Flowable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CountingUtils() {
    private var isPause = AtomicBoolean(false)
    private var currentSecond = 0

    fun countdownSecond(countdownFrom: Long): Flowable<Long> {
        return Flowable.p(1, TimeUnit.SECONDS, Schedulers.a())
            .r {
                countdownFrom - it
            }
            .G {
                it == 0L

            }

    }


    fun counting(period: Long, timeUnit: TimeUnit): Flowable<Int> {
        return Flowable.p(period, timeUnit, Schedulers.a())
            .j {
                // False while updatePauseState(true) is in effect.
                !isPause.get()
            }
            .r {
                // Shared by every flow from this instance and never reset, so a second counting
                // call continues from the old count.
                currentSecond += 1
                currentSecond
            }
    }

    fun updatePauseState(isPause: Boolean) {
        this.isPause.set(isPause)
    }
}
