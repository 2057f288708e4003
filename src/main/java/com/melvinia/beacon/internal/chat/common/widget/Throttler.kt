package com.melvinia.beacon.internal.chat.common.widget

import android.os.SystemClock

/**
 * Runs an action at most once per interval; calls inside the interval are dropped, not delayed.
 */
internal class Throttler(private val intervalMs: Long = DEFAULT_INTERVAL_MS) {

    private var lastRunAt: Long? = null

    fun throttle(action: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        val last = lastRunAt
        if (last == null || now - last >= intervalMs) {
            lastRunAt = now
            action()
        }
    }

    companion object {
        private const val DEFAULT_INTERVAL_MS = 500L
    }
}
