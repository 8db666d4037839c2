/*
 * Holds one status code that many threads share; only setStatus and reset change it.
 */
package net.s17s.s17ray.core

/** The connection's status as the main screen last set it (0 after a network change, -1 for none); the connection report carries it. */
object ConnectionStatus {

    /**
     * Volatile, so a write on one thread is seen by the next read on another.
     */
    @Volatile
    var code = -1
        private set

    fun setStatus(status: Int) {
        code = status
    }

    fun reset() {
        code = -1
    }
}
