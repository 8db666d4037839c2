/*
 * Runs the smart-connect check as a chain of steps on a main-thread Handler. start resets the
 * count and runs the first check. Each failed check calls onRetry, and the callback's retry either
 * queues another check after RETRY_DELAY_MS or gives up. A finished check ends in cancel, which
 * clears everything queued.
 */
package net.s17s.s17ray.utils

import net.s17s.s17ray.data.ApiClient
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

/**
 * Smart connect's network check: is there a network, and does the API server answer? Each step
 * sends its SMART_CONNECT_* event. A passed check calls onReady; a failed one onRetry, which
 * calls retry() for another try (at most [MAX_TRIES] in all). The check then ends with cancel()
 * on the callback, also after cancel() here; release() ends it without a word.
 */
class LayoutState(private val activity: Activity) {

    interface Callback {
        fun onReady()
        fun onRetry()
        fun cancel()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callback: Callback? = null
    private var tries = 0
    @Volatile
    private var running = false

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun start() {
        tries = 0
        running = true
        check()
    }

    fun retry() {
        if (!running) return
        // Trace with MAX_TRIES 3: start runs check 1, then each retry queues checks 2 and 3; a
        // retry after the third failure finds tries == 3, sends SMART_CONNECT_FAILED and cancels.
        if (tries >= MAX_TRIES) {
            EventTracker.sendEvent(EventType.SMART_CONNECT_FAILED)
            cancel()
            return
        }
        // The queued check tests running again, because cancel or release may come during the 2 s
        // wait.
        handler.postDelayed({ if (running) check() }, RETRY_DELAY_MS)
    }

    fun cancel() {
        if (!running) return
        running = false
        // Clearing the Handler also drops a server result that was posted but has not run yet, so
        // no onReady or onRetry comes after cancel.
        handler.removeCallbacksAndMessages(null)
        callback?.cancel()
    }

    fun release() {
        running = false
        handler.removeCallbacksAndMessages(null)
        // release leaves the callback unset, so later checks and cancel calls notify nobody until
        // setCallback is called again.
        callback = null
    }

    private fun check() {
        // Only a check that actually runs is counted, so the count in retry is the number of
        // checks done so far.
        tries++
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.activeNetworkInfo?.isConnected != true) {
            callback?.onRetry()
            return
        }
        EventTracker.sendEvent(EventType.SMART_CONNECT_CHECK_NODE)
        ApiClient.checkServer(activity) { code, _ ->
            handler.post {
                // The server answer can come back after cancel or release, so a check that is no
                // longer running ignores it.
                if (!running) return@post
                // Any code from 200 through 300 counts as the server answering; on success onReady
                // comes first, then cancel also sends the callback's cancel.
                if (code in 200..300) {
                    EventTracker.sendEvent(EventType.SMART_CONNECT_TO_CONNECT)
                    callback?.onReady()
                    cancel()
                } else {
                    callback?.onRetry()
                }
            }
        }
    }

    private companion object {
        const val MAX_TRIES = 3
        const val RETRY_DELAY_MS = 2000L
    }
}
