/*
 * Each method writes to logcat and, when a session manager exists, to its logCache as well.
 */
package net.s17s.s17ray.logging

import android.util.Log
import net.s17s.s17ray.RKApplication

/** The app's error log (logcat, tag "S17Ray"); its entries are also kept in the session's logCache. */
object ErrorLogger {

    private const val TAG = "S17Ray"

    fun logException(e: Throwable) {
        Log.e(TAG, e.toString(), e)
        // Logcat gets the stack trace, but the cache gets only e.toString().
        RKApplication.sessionManager?.logCache?.add(TAG, e.toString())
    }

    fun log(message: String) {
        // Messages go out at warn level.
        Log.w(TAG, message)
        RKApplication.sessionManager?.logCache?.add(TAG, message)
    }

    fun log(tag: String, message: String) {
        Log.w(tag, message)
        RKApplication.sessionManager?.logCache?.add(tag, message)
    }
}
