package net.s17s.s17ray.logging

import android.util.Log

/** The app's error log (logcat, tag "S17Ray"). */
object ErrorLogger {

    private const val TAG = "S17Ray"

    fun logException(e: Throwable) {
        Log.e(TAG, e.toString(), e)
    }

    fun log(message: String) {
        Log.w(TAG, message)
    }

    fun log(tag: String, message: String) {
        Log.w(tag, message)
    }
}
