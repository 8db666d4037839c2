/*
 * Holds one cached thread pool for background work and one main-thread Handler. It also offers
 * helpers that turn exceptions into null or drop them.
 */
package net.s17s.s17ray.utils

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.Executors

object ThreadUtils {

    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun runInBackground(block: () -> Unit) {
        executor.execute(block)
    }

    fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs right away, before runOnMain returns; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** Null when the text is not a JSON object. */
    fun parseJsonObject(text: String?): JSONObject? {
        return try {
            // Null text returns null through the elvis return; text that fails to parse returns
            // null through the catch.
            JSONObject(text ?: return null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The block runs on the caller's thread, and any Exception it throws is dropped, so the caller
     * carries on.
     */
    fun safeRun(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
        }
    }
}
