/*
 * Detects a network coming back after a loss and then probes the API server. onLost sets a lost
 * flag; the next onAvailable clears it, posts onStart and calls ApiClient.checkServer, whose
 * answer is posted back as onSuccess or onFailure. start and stop check the registered flag, so
 * repeated calls neither register the callback twice nor unregister one that is not registered.
 */
package net.s17s.s17ray.core

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import net.s17s.s17ray.data.ApiClient

/**
 * Watches the device's network while started: when a network comes back after the last one was
 * lost, it checks that the API server answers. The listener hears the check start and its result,
 * on [handler]'s thread.
 */
class ConnectionMonitor(private val activity: Activity, private val handler: Handler) {

    interface Listener {
        fun onStart()
        fun onSuccess()
        fun onFailure()
    }

    private var listener: Listener? = null
    /**
     * Registering a default-network callback fires onAvailable right away when a network exists.
     * Without this flag, that call and every later one would start a check.
     */
    private var lost = false
    private var registered = false
    private val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            lost = true
        }

        override fun onAvailable(network: Network) {
            if (!lost) return
            lost = false
            handler.post { listener?.onStart() }
            // Any status from 200 to 300 inclusive counts as success; every other code becomes
            // onFailure.
            ApiClient.checkServer(activity) { code, _ ->
                handler.post { if (code in 200..300) listener?.onSuccess() else listener?.onFailure() }
            }
        }
    }

    /**
     * Calling this again replaces the earlier listener; there is only one at a time.
     */
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun start() {
        if (registered) return
        connectivity.registerDefaultNetworkCallback(callback)
        registered = true
    }

    fun stop() {
        if (!registered) return
        connectivity.unregisterNetworkCallback(callback)
        registered = false
    }

    /** Stops and forgets the listener. */
    fun release() {
        stop()
        // The callback can still post events that are already queued, but once this is null they
        // reach no one.
        listener = null
    }
}
