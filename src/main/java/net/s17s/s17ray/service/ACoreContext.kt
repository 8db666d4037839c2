/*
 * Lets the UI drive a VPN service through in-app broadcasts instead of direct calls.
 * registerReceivers starts and binds the service, which is rebound on disconnect, and listens for
 * state, server-weight and cancelled-permission broadcasts, passing state changes to a single
 * listener. startVpn builds a start request from the session, from the current node or a passed
 * JSON object, and from server config. stopVpn and the request methods send plain action
 * broadcasts.
 */
package net.s17s.s17ray.service

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.google.gson.Gson
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.NodeManager
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.logging.ErrorLogger
import org.json.JSONObject

class ACoreContext(val context: Context) {

    /**
     * Refilled from the session's pipe-separated package list each time a non-global start request
     * is built.
     */
    private var allowedApplications: Array<String> = emptyArray()

    /**
     * A RuntimeException from starting or binding is logged rather than thrown, so callers keep
     * running.
     */
    private fun startAndBindService() {
        try {
            val intent = Intent(context, ACoreService::class.java)
            context.startService(intent)
            // BIND_AUTO_CREATE creates the service if it is not running, and BIND_ABOVE_CLIENT
            // ranks it above this app's process in importance.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE or Context.BIND_ABOVE_CLIENT)
        }catch (e: RuntimeException) {
            ErrorLogger.logException(e)
        }

    }

    private val serviceConnection = object: ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            // On connect, this asks for the current state so the listener gets a first update.
            context.sendBroadcast(Intent("get_vpn_service_state").setPackage(context.packageName))
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Binding again on disconnect restores the connection after the service process dies.
            startAndBindService()
        }
    }

    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                "vpn_service_state" -> {
                    // A missing "running" extra counts as stopped.
                    if (intent.getBooleanExtra("running", false)) {
                        listener?.invoke(2, true)
                    } else {
                        listener?.invoke(4 , false)
                    }
                }

                "server_weights" -> {
                    if (intent.hasExtra("weights_json")) {
                        val weights = intent.getStringExtra("weights_json")

                        // Handler() uses the looper of the thread running onReceive, and posting
                        // shows the screen after the receiver returns. Nothing is shown when no
                        // main activity is set.
                        Handler().post {
                            if (RKApplication.sessionManager!!.mainActivity != null) {
                                Navigator.showServerWeights(RKApplication.sessionManager!!.mainActivity!!, 21000, weights)
                            }
                        }
                    }
                }

                "cancel_vpn_permission_request" -> {
                    // The running flag is cleared before the listener is called, so the listener
                    // sees the updated flag.
                    RKApplication.instance!!.isVpnRunning = false
                    listener?.invoke(5, true)
                }
            }
        }
    }

    private fun loadAllowedApplications() {
        // dropLastWhile removes only trailing empty entries, so "a|b|" gives [a, b] and an empty
        // string gives an empty array. Empty entries in the middle are kept.
        allowedApplications = RKApplication.sessionManager!!.allowedPackages
            .split("|")
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
    }

    // listener states: 2 running, 4 stopped, 5 permission request cancelled
    private var listener: ((Int, Boolean) -> Unit)? = null

    /**
     * Only one listener is held, and a later call replaces the earlier one.
     */
    fun setListener(listener: (Int, Boolean) -> Unit) {
        this.listener = listener
    }

    fun requestServerWeights() {
        context.sendBroadcast(Intent("get_server_weights").setPackage(context.packageName))
    }

    fun requestVpnServiceState() {
        context.sendBroadcast(Intent("get_vpn_service_state").setPackage(context.packageName))
    }

    /**
     * Must run before the listener can get any updates, since it registers the receivers and also
     * starts and binds the service.
     */
    fun registerReceivers() {
        context.registerInternalReceiver(broadcastReceiver, IntentFilter(("vpn_service_state")))
        context.registerInternalReceiver(broadcastReceiver, IntentFilter(("server_weights")))
        context.registerInternalReceiver(broadcastReceiver, IntentFilter("cancel_vpn_permission_request"))
        startAndBindService()
    }

    fun startVpn(data: JSONObject?): Boolean {
        val intent = Intent("start_vpn")
        val session = RKApplication.sessionManager!!

        val protocol = session.protocol
        val config   = session.configJson

        // With no config, no broadcast is sent, and false tells the caller nothing was sent.
        if (config == null) {
            return false
        }

        // getString and getInt throw JSONException if a key is missing.
        val uid = config.getString("uid")
        val uidRate = config.getString("uid_rate")
        val alterId = config.getInt("alterid")

        var ip     = ""
        var port   = 0

        val host:   String
        val domain: String

        // In UI mode the current node supplies the address, and any null node field returns false.
        // Otherwise the data object must hold server, port, domain and host.
        if (RKApplication.instance!!.isUiFlag) {
            ip      = NodeManager.currentNode()?.server ?: return false
            port    = (NodeManager.currentNode() ?: return false).port
            domain  = NodeManager.currentNode()?.domain ?: return false
            host    = NodeManager.currentNode()?.host   ?: return false
        } else {
            if (data == null) {
                return false
            }

            ip      = data.getString("server")
            port    = data.getInt("port")
            domain  = data.getString("domain")
            host    = data.getString("host")
        }

        // Whichever source was used, the port is then replaced by the session's server port.
        port = session.serverPort

        // Protocols f and g share the b tag in the server name. For example, host "n1", protocol
        // "g" and domain "x.com" give "n1-b.x.com".
        val protocolFlag = if (protocol == "f" || protocol == "g") { "b" } else { protocol }

        val serverName = String.format("%s-%s.%s", host, protocolFlag, domain)
        var uuid = uid

        // For ts and g, an alternate server that is set replaces the IP and switches to the rate
        // uid. Only g also takes the alternate port. Both a non-empty server and a nonzero port
        // are required.
        if (protocol == "ts" || protocol == "g") {
            val altServer = session.altServer
            val altPort   = session.altPort

            if (altServer != "" && altPort != 0) {
                ip   = session.altServer

                if (protocol == "g") {
                    port = session.altPort
                }

                uuid = uidRate
            }
        }

        // Domains are deduplicated as they are added, but API IPs are not.
        val directDomains = arrayListOf("localhost")
        val apiIps        = ArrayList<String>()

        directDomains.add(ApiUrls.getDomain())
        apiIps.add(ApiUrls.IP)

        for (serverConfig in RKApplication.instance!!.serverConfig.entries) {
            apiIps.add(serverConfig.ip)

            if (!directDomains.contains(serverConfig.domain)) {
                directDomains.add(serverConfig.domain)
            }
        }

        for (directDomain in RKApplication.instance!!.serverConfig.domains) {
            if (!directDomains.contains(directDomain)) {
                directDomains.add(directDomain)
            }
        }

        // This domain is added without the duplicate check, so it may appear twice.
        directDomains.add(RKApplication.extraDirectDomain)

        intent.putExtra("uid", uuid)
        intent.putExtra("alterID", alterId)
        intent.putExtra("server_ip", ip)
        intent.putExtra("server_port", port)
        intent.putExtra("serverName", serverName)
        intent.putExtra("serverPorts", Gson().toJson(session.serverPorts()))
        // The protocol is sent as stored in the session, not as the tag used in the server name.
        intent.putExtra("protocol", session.protocol)
        intent.putExtra("ApiIps", apiIps)
        intent.putExtra("directDomain", directDomains)

        // Any mode other than this value sends the allowed-app list, reloaded from the session
        // each time.
        if (session.routingMode != "ROUTING_GLOBLA") {
            loadAllowedApplications()
            intent.putExtra("allowedApplications", allowedApplications)
        }

        // Setting the package limits delivery to this app.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
        return true
    }

    fun stopVpn() {
        context.sendBroadcast(Intent("stop_vpn_service").setPackage(context.packageName))
        // The listener is told "stopped" at once, without waiting for the service to confirm.
        listener?.invoke(4, false)
    }

    /** Has the service send its state again, so that the listener is up to date (the main screen after its data came). */
    fun reload() = requestVpnServiceState()
}
