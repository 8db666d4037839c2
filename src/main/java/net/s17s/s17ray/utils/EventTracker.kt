/*
 * Keeps one lock-guarded map from event type to listeners. A listener added twice runs twice, and
 * removal works by type only. sendEvent copies the list under the lock and runs the copy outside
 * the lock.
 */
package net.s17s.s17ray.utils

/** The app's event bus: listeners of a type run on the main thread when that type is sent. */
object EventTracker {

    private val listeners = HashMap<EventType, MutableList<() -> Unit>>()

    fun addListener(type: EventType, listener: () -> Unit) = synchronized(listeners) {
        listeners.getOrPut(type) { ArrayList() }.add(listener)
    }

    /** Drops every listener of the type. */
    fun removeListener(type: EventType) = synchronized(listeners) { listeners.remove(type) }

    fun sendEvent(type: EventType) {
        val current = synchronized(listeners) { listeners[type]?.toList() } ?: return
        // Listeners added during this dispatch are not in the copy and run only from the next send
        // of that type.
        ThreadUtils.runOnMain { current.forEach { it() } }
    }

    fun clear() = synchronized(listeners) { listeners.clear() }
}
