// Stand-in for the VPN core library (the gomobile V2Ray core, package libv2ray), which cannot be had here.
// Only the members ACoreVPNService calls. It takes the config the service builds, asks the service to
// establish the tunnel, reports running/stopped and counts traffic, but moves no packets: the counters stay 0.
package libv2ray

import org.json.JSONObject

/** What the core asks of the VPN service that runs it. */
interface V2RayVPNServiceSupportsSet {
    /** Builds the tunnel for the given config; returns its file descriptor, or -1 when it cannot be built. */
    fun setup(conf: String): Long

    fun shutdown(): Long

    fun onEmitStatus(code: Long, status: String): Long
}

/** One core instance: configure it, then runLoop()/stopLoop(). */
class V2RayPoint internal constructor(private val supportSet: V2RayVPNServiceSupportsSet) {

    /** The core config (JSON) the service built. */
    var configureFileContent: String = ""

    /** The server address the core connects to (reported in the status). */
    var domainName: String = ""

    var isRunning: Boolean = false
        private set

    private var tunFd: Long = -1

    private val counters = HashMap<String, Long>()

    /** Checks the config, has the service set up the tunnel and starts; on failure it stays stopped. */
    fun runLoop() {
        if (isRunning) return
        val config = JSONObject(configureFileContent)
        val outbounds = config.getJSONArray("outbounds")
        tunFd = supportSet.setup(configureFileContent)
        if (tunFd < 0) {
            supportSet.onEmitStatus(-1, "tunnel not established")
            return
        }
        counters.clear()
        for (i in 0 until outbounds.length()) {
            val tag = outbounds.getJSONObject(i).getString("tag")
            counters["outbound>>>$tag>>>traffic>>>uplink"] = 0L
            counters["outbound>>>$tag>>>traffic>>>downlink"] = 0L
        }
        isRunning = true
        supportSet.onEmitStatus(0, "running $domainName")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        tunFd = -1
        supportSet.shutdown()
        supportSet.onEmitStatus(0, "closed")
    }

    /** Bytes counted for an outbound tag and direction ("uplink"/"downlink"); -1 for an unknown tag. */
    fun queryStats(tag: String, direct: String): Long {
        return counters["outbound>>>$tag>>>traffic>>>$direct"] ?: -1L
    }
}

object Libv2ray {
    fun newV2RayPoint(supportSet: V2RayVPNServiceSupportsSet): V2RayPoint = V2RayPoint(supportSet)
}
