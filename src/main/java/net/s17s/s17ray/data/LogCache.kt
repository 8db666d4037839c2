/*
 * Keeps a bounded queue of JSON log lines, all under a lock on the deque. add appends a line and
 * drops the oldest once there are more than MAX, and logs joins them for sending.
 */
package net.s17s.s17ray.data

import org.json.JSONObject

/** The app's latest log entries (ErrorLogger's), which the line check sends along. */
class LogCache {

    private val entries = ArrayDeque<String>()

    fun add(tag: String, message: String) = synchronized(entries) {
        entries.addLast(JSONObject().put("time", System.currentTimeMillis()).put("tag", tag).put("msg", message).toString())
        if (entries.size > MAX) entries.removeFirst()
    }

    /** The entries as comma-joined JSON objects, oldest first. */
    val logs: String get() = synchronized(entries) { entries.joinToString(",") }

    private companion object {
        const val MAX = 50
    }
}
