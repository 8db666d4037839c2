/*
 * Runs the proxy core as an Android VPN and takes its orders by in-app broadcasts. A start request
 * carries the server, ports, credentials and routing lists as extras. startVpn stores the tunnel
 * settings, buildConfig turns the rest into the core's JSON config, and runLoop starts the core,
 * which calls back into setup to open the tunnel and into shutdown to close it. The servers list
 * that buildConfig fills is what sendServerWeights later reports for each outbound. Every change
 * of state ends in a state broadcast and a redrawn foreground notification.
 */
package net.s17s.s17ray.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.support.v4.app.NotificationCompat
import libv2ray.Libv2ray
import libv2ray.V2RayPoint
import libv2ray.V2RayVPNServiceSupportsSet
import net.s17s.s17ray.R
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.receiver.RKNotificationReceiver
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

/**
 * The VPN itself. It answers the in-app broadcasts: "start_vpn_service" (builds the core config and the
 * tunnel from the extras ACoreContext puts in, then runs the core), "stop_vpn_service",
 * "get_vpn_service_state" (answered with "vpn_service_state"/"running") and "get_server_weights"
 * (answered with "server_weights"/"weights_json"). It stays in the foreground with a notification whose
 * action toggles the session through RKNotificationReceiver.
 */
class ACoreVPNService : VpnService(), V2RayVPNServiceSupportsSet {

    companion object {
        /**
         * The same id is used on every startForeground call, so each redraw replaces the one
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "vpn"
    }

    /**
     * One core serves the whole life of the service, and starts and stops reuse it. Its isRunning
     * is the state that every broadcast and the notification report.
     */
    private val core: V2RayPoint = Libv2ray.newV2RayPoint(this)

    /**
     * The open tunnel descriptor: setup replaces it and shutdown closes it.
     */
    private var tunnel: ParcelFileDescriptor? = null

    /** The tunnel settings of the last start: the extras that are not part of the core config. */
    private var serverName: String = ""
    /**
     * The core calls setup during runLoop and setup reads this field, so startVpn must set it
     * before it starts the core.
     */
    private var allowedApplications: Array<String> = emptyArray()

    /** The servers of the running config as (outbound tag, address, port). */
    private val servers = ArrayList<Triple<String, String, Int>>()

    /**
     * One receiver serves all four actions registered in onCreate, and any other action is
     * ignored.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "start_vpn_service" -> startVpn(intent)
                "stop_vpn_service" -> stopVpn()
                "get_vpn_service_state" -> sendState()
                "get_server_weights" -> sendServerWeights()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerInternalReceiver(broadcastReceiver, IntentFilter("start_vpn_service"))
        registerInternalReceiver(broadcastReceiver, IntentFilter("stop_vpn_service"))
        registerInternalReceiver(broadcastReceiver, IntentFilter("get_vpn_service_state"))
        registerInternalReceiver(broadcastReceiver, IntentFilter("get_server_weights"))
        // The service enters the foreground right away with the disconnected text, since
        // core.isRunning is still false here.
        showNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showNotification()
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service has no session until a new start broadcast arrives.
        return START_STICKY
    }

    /** The system binds with SERVICE_INTERFACE; ACoreService binds with its own action to keep this alive. */
    override fun onBind(intent: Intent?): IBinder? {
        // Only the system's VpnService binding gets the platform binder. Any other bind gets a
        // Messenger binder whose handler processes no messages and serves only to hold the
        // binding.
        if (intent?.action == SERVICE_INTERFACE) {
            return super.onBind(intent)
        }
        return Messenger(Handler()).binder
    }

    /**
     * Called when the VPN permission is taken away. The core is stopped, and the app is told that
     * it no longer runs.
     */
    override fun onRevoke() {
        stopVpn()
        sendState()
    }

    override fun onDestroy() {
        stopVpn()
        unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    private fun startVpn(intent: Intent) {
        // A second start replaces the running session: the old loop is stopped first so the core
        // can take the new config.
        if (core.isRunning) {
            core.stopLoop()
        }
        // Missing extras fall back to an empty string and port 0 instead of failing.
        val ip = intent.getStringExtra("server_ip") ?: ""
        val port = intent.getIntExtra("server_port", 0)
        serverName = intent.getStringExtra("serverName") ?: ""
        allowedApplications = intent.getStringArrayExtra("allowedApplications") ?: emptyArray()

        // The core's domain is host and port joined with a colon, so port 443 gives host:443.
        core.domainName = "$ip:$port"
        core.configureFileContent = buildConfig(intent, ip, port).toString()
        try {
            // setup runs from inside runLoop, so serverName and allowedApplications above must
            // already hold this start's values.
            core.runLoop()
        } catch (e: Exception) {
            // A failing start is only logged. The state broadcast below then reports whatever
            // core.isRunning says.
            ErrorLogger.logException(e)
        }
        sendState()
        showNotification()
    }

    private fun stopVpn() {
        // Nothing happens when the core is not running, so stop, revoke and destroy can each call
        // this without checking first. The notification is redrawn only on a real stop.
        if (core.isRunning) {
            core.stopLoop()
            showNotification()
        }
    }

    /** The core config: one outbound per server port (the given port first), the API addresses and direct domains routed past the tunnel. */
    private fun buildConfig(intent: Intent, ip: String, port: Int): JSONObject {
        // The requested port comes first and duplicates are dropped: port 443 with serverPorts
        // [443, 8443, 443] gives ports [443, 8443].
        val ports = arrayListOf(port)
        // serverPorts is the text of a JSON array of ints; a missing extra adds no ports.
        val serverPorts = JSONArray(intent.getStringExtra("serverPorts") ?: "[]")
        for (i in 0 until serverPorts.length()) {
            if (!ports.contains(serverPorts.getInt(i))) {
                ports.add(serverPorts.getInt(i))
            }
        }

        // servers is rebuilt in step with the outbounds, one entry per port under the same tag, so
        // the weight report names exactly the configured outbounds.
        servers.clear()
        val outbounds = JSONArray()
        for (p in ports) {
            val tag = "proxy-$p"
            servers.add(Triple(tag, ip, p))
            // Every outbound uses the same user id and alterId from the extras; only the port
            // differs.
            val user = JSONObject().put("id", intent.getStringExtra("uid")).put("alterId", intent.getIntExtra("alterID", 0))
            val server = JSONObject().put("address", ip).put("port", p).put("users", JSONArray().put(user))
            outbounds.put(JSONObject()
                .put("tag", tag)
                .put("protocol", "vmess")
                .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
                .put("streamSettings", JSONObject()
                    .put("security", "tls")
                    .put("tlsSettings", JSONObject().put("serverName", serverName))))
        }
        // Traffic that the routing rules send past the proxy leaves through this outbound.
        outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))

        // Empty entries are dropped so they never become match patterns.
        val apiIps = (intent.getStringArrayListExtra("ApiIps") ?: arrayListOf()).filter { it.isNotEmpty() }
        val directDomains = (intent.getStringArrayListExtra("directDomain") ?: arrayListOf()).filter { it.isNotEmpty() }
        // Rules are tried in order: API addresses and direct domains leave directly first, and all
        // other TCP or UDP traffic falls through to the proxy balancer.
        val rules = JSONArray()
            .put(JSONObject().put("type", "field").put("ip", JSONArray(apiIps)).put("outboundTag", "direct"))
            .put(JSONObject().put("type", "field").put("domain", JSONArray(directDomains)).put("outboundTag", "direct"))
            .put(JSONObject().put("type", "field").put("network", "tcp,udp").put("balancerTag", "proxy"))
        // The selector matches outbound tags by prefix, so every proxy-<port> outbound joins the
        // balancer and the direct outbound does not.
        val balancer = JSONObject().put("tag", "proxy").put("selector", JSONArray().put("proxy-"))

        return JSONObject()
            .put("protocol", intent.getStringExtra("protocol") ?: "")
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("rules", rules).put("balancers", JSONArray().put(balancer)))
    }

    /** Called by the core: establishes the tunnel; with allowed applications only they are routed through it. */
    override fun setup(conf: String): Long {
        val builder = Builder()
            .setSession(serverName)
            .setMtu(1500)
            .addAddress(InetAddress.getByName("26.26.26.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
        // A package that is not installed is logged and skipped. If no package is added at all,
        // Android routes every app through the tunnel.
        for (app in allowedApplications) {
            try {
                builder.addAllowedApplication(app)
            } catch (e: PackageManager.NameNotFoundException) {
                ErrorLogger.log("not installed: $app")
            }
        }
        // The earlier tunnel is closed before the new one replaces it, so a restart leaves no
        // descriptor open.
        tunnel?.close()
        tunnel = builder.establish()
        // The core gets the tunnel's file descriptor, or -1 when establish returns null, which
        // happens when the app lacks VPN consent.
        return tunnel?.fd?.toLong() ?: -1L
    }

    override fun shutdown(): Long {
        // Closing and clearing the tunnel makes the next setup start fresh; the result is 0 in
        // every case.
        tunnel?.close()
        tunnel = null
        return 0
    }

    override fun onEmitStatus(code: Long, status: String): Long {
        ErrorLogger.log("ACoreVPNService", status)
        return 0
    }

    private fun sendState() {
        sendBroadcast(Intent("vpn_service_state").setPackage(packageName).putExtra("running", core.isRunning))
    }

    /** The servers of the running config with the traffic (bytes) the core counted on each. */
    private fun sendServerWeights() {
        val weights = JSONArray()
        // While the core is stopped the reply is an empty array. Otherwise the servers from the
        // last buildConfig are reported.
        if (core.isRunning) {
            for ((tag, address, port) in servers) {
                // The weight is the sum of the core's uplink and downlink counters for the
                // outbound tag; for example, 1000 up and 4000 down give 5000.
                val bytes = core.queryStats(tag, "uplink") + core.queryStats(tag, "downlink")
                weights.put(JSONObject().put("server", address).put("port", port).put("weight", bytes))
            }
        }
        sendBroadcast(Intent("server_weights").setPackage(packageName).putExtra("weights_json", weights.toString()))
    }

    /** The foreground notification: the state, and an action that toggles the session. */
    private fun showNotification() {
        // The channel is created on every redraw. Creating an existing channel again leaves it in
        // place, and low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val toggle = Intent(this, RKNotificationReceiver::class.java).setAction("net.s17s.s17ray.rknotificationreceiver")
        // FLAG_IMMUTABLE exists from API 23 on, so older systems use only FLAG_UPDATE_CURRENT.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val pending = PendingIntent.getBroadcast(this, 0, toggle, flags or PendingIntent.FLAG_UPDATE_CURRENT)
        // The state is read once so that the text and the button agree: running shows connected
        // with a disconnect action, and stopped shows the reverse.
        val running = core.isRunning
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(if (running) R.string.vpn_notification_connected else R.string.vpn_notification_disconnected))
            .setOngoing(true)
            .addAction(R.mipmap.ic_launcher, getString(if (running) R.string.vpn_notification_disconnect else R.string.vpn_notification_connect), pending)
            .build()
        // This is called on every redraw. With the same id it updates the notification in place
        // and keeps the service in the foreground.
        startForeground(NOTIFICATION_ID, notification)
    }
}
