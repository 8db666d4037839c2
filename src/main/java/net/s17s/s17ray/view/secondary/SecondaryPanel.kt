/*
 * Runs a repeating user-info fetch on the given handler. start() posts one delayed tick, and each
 * tick re-posts itself; reset() swaps the queued tick for a fresh one, and stop() clears the flag
 * and the queue.
 */
package net.s17s.s17ray.view.secondary

import android.app.Activity
import android.os.Handler
import net.s17s.s17ray.data.ApiClient

/**
 * Keeps the main screen's account figures fresh while it runs: between start() and stop() the
 * user info is fetched again every [PERIOD_MS] (on [handler]). refresh() fetches at once; reset()
 * starts the period over.
 */
class SecondaryPanel(private val activity: Activity, private val handler: Handler) {

    @Volatile
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            // A tick that runs after stop(), or once the activity is finishing, returns here
            // without fetching or queuing another.
            if (!running || activity.isFinishing) return
            refresh()
            handler.postDelayed(this, PERIOD_MS)
        }
    }

    fun start() {
        // Without this check a second start() would queue a second tick and double the rate.
        if (running) return
        running = true
        handler.postDelayed(tick, PERIOD_MS)
    }

    fun refresh() {
        ApiClient.refreshUserInfo(activity) { _, _ -> }
    }

    fun reset() {
        if (!running) return
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, PERIOD_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    private companion object {
        const val PERIOD_MS = 5 * 60 * 1000L
    }
}
