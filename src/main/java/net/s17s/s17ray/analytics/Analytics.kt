/*
 * Collects usage events in memory and in logcat. Every helper goes through logEvent, which joins
 * the name and detail with a colon, appends the entry while holding the list's lock and logs it at
 * info level. reset clears the list under the same lock.
 */
package net.s17s.s17ray.analytics

import android.util.Log

/** Usage tracking: each event is kept in [events] (newest last) and written to logcat. */
object Analytics {

    /**
     * logEvent and reset lock this list while they change it, so readers should synchronize on it
     * as well.
     */
    val events = ArrayList<String>()

    fun track(event: AnalyticsEvent, detail: String = "") = logEvent(event.name, detail)

    fun logEvent(name: String, detail: String) {
        // An empty detail gives just the name, such as CONNECT; otherwise the entry looks like
        // NEWS_CLICK:42.
        val entry = if (detail.isEmpty()) name else "$name:$detail"
        synchronized(events) { events.add(entry) }
        Log.i("Analytics", entry)
    }

    /** Forgets what was tracked, as at a logout. */
    fun reset() = synchronized(events) { events.clear() }

    fun logNewsClick(newsId: String) = logEvent("NEWS_CLICK", newsId)

    fun logSuccess() = logEvent("CONNECT_SUCCESS", "")

    fun logError(message: String) = logEvent("CONNECT_ERROR", message)

    fun logConnect() = logEvent("CONNECT", "")

    fun logAbout() = track(AnalyticsEvent.MODULE_ABOUTUS)

    fun reportNewUser() = logEvent("NEW_USER", "")

    fun trackEvent(text: String) = logEvent("EVENT", text)

    fun trackShareOpen() = logEvent("SHARE_OPEN", "")

    fun trackShareClick() = logEvent("SHARE_CLICK", "")
}
