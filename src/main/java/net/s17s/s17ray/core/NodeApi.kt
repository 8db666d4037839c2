/*
 * Asks the server for one node's config and turns the answer into a result code. sync reads the
 * node id from the JSON it is given and posts it with the current Unix time in seconds. On success
 * it stores the returned config and the latest node, then passes the mapped code and raw body to
 * cb.
 */
package net.s17s.s17ray.core

import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.common.json.JsonKeys
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.ThreadUtils
import org.json.JSONObject

/**
 * The VPN config of the main screen's node. [cb] gets 200 with the config JSON (which the session
 * keeps: account config, max_age, the node as the latest one), -1 when there is no node or no
 * answer, -1001 when the node may not be used by the account, -1004 when the device's clock is
 * wrong, or the HTTP status of another refusal (with its errMsg).
 */
object NodeApi {

    fun sync(config: JSONObject?, cb: (Int, String) -> Unit) {
        val nodeId = config?.optString(JsonKeys.nodeIdKey()) ?: ""
        if (nodeId.isEmpty()) {
            // With no id the callback still runs, on a background thread, so callers get it
            // asynchronously just as they do after a request.
            ThreadUtils.runInBackground { cb(-1, "") }
            return
        }
        // Milliseconds are divided down to whole seconds: 12345678 ms becomes 12345.
        val body = JSONObject().put("node_id", nodeId).put("time", System.currentTimeMillis() / 1000)
        ApiService.request("POST", "/vpn/config", body) { code, res ->
            if (code == 200) {
                val session = RKApplication.sessionManager!!
                // A 200 body that does not parse leaves the old config in place but still records
                // the node.
                ThreadUtils.parseJsonObject(res)?.let { session.configJson = it }
                session.latestNode = nodeId
            }
            cb(resultCode(code, res), res)
        }
    }

    /** 200, -1 (no answer), -1001 / -1004 (errCode 1001 / 1004), or the HTTP status. */
    internal fun resultCode(code: Int, body: String): Int {
        // Code 0 means no answer came back, so it maps to -1.
        if (code == 0) return -1
        if (code == 200) return 200
        // A missing or non-numeric errCode gives 0 through optInt, and an unparsable body gives
        // null; both fall through to the HTTP status. 403 with errCode 1001 gives -1001, and 500
        // with no errCode gives 500.
        return when (ThreadUtils.parseJsonObject(body)?.optInt("errCode")) {
            1001 -> -1001
            1004 -> -1004
            else -> code
        }
    }
}
