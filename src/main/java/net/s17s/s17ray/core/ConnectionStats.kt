/*
 * Measures one connection span in time and bytes. clear records the start time and the uid's byte
 * total, markStop freezes the end, and report subtracts the start from either the frozen end or
 * the live values. All three are synchronized, so a report never sees a half-updated pair.
 */
package net.s17s.s17ray.core

import android.net.TrafficStats
import android.os.Process
import org.json.JSONObject

/**
 * What the connection used since the last report (or clear): its span and the app's bytes
 * (TrafficStats of this uid, which the VPN's traffic goes through). markStop ends the span.
 */
object ConnectionStats {

    private var since = System.currentTimeMillis()
    private var sinceBytes = bytes()
    private var stoppedAt = 0L
    private var stopBytes = 0L

    private fun bytes(): Long {
        val rx = TrafficStats.getUidRxBytes(Process.myUid())
        val tx = TrafficStats.getUidTxBytes(Process.myUid())
        // TrafficStats returns a negative value when it cannot count, so each side is clamped to 0
        // and the sum never drops below zero.
        return maxOf(0L, rx) + maxOf(0L, tx)
    }

    /** {start, stop (ms), bytes, status} of the span so far, or up to markStop. */
    val report: JSONObject
        @Synchronized get() {
            val end = if (stoppedAt > 0) stoppedAt else System.currentTimeMillis()
            // With 5000 bytes at clear and 12000 now, used is 7000; a difference that comes out
            // negative is reported as 0.
            val used = (if (stoppedAt > 0) stopBytes else bytes()) - sinceBytes
            return JSONObject().put("start", since).put("stop", end).put("bytes", maxOf(0L, used)).put("status", ConnectionStatus.code)
        }

    @Synchronized
    fun markStop() {
        stoppedAt = System.currentTimeMillis()
        stopBytes = bytes()
    }

    /** Starts a new span from now. */
    @Synchronized
    fun clear() {
        since = System.currentTimeMillis()
        sinceBytes = bytes()
        // stopBytes keeps its old value, but with stoppedAt at 0 the report ignores it.
        stoppedAt = 0L
    }
}
