/*
 * Fetches the free version's shared-account config and records it. fetch posts the session's used
 * account ids with the Unix time. On 200 with a body that parses, it stores the config, the node
 * JSON under "lite_node" and a new NodeAccount built from "account_id" and the "failed" array. It
 * then reports through NodeApi.resultCode.
 */
package net.s17s.s17ray.core

import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.ThreadUtils
import org.json.JSONObject

/**
 * The free version's (lite home's) config: a shared account and the node to use with it. On 200
 * the session keeps the account config, the node becomes NodeManager's current one ("lite_node")
 * and [activeNodeAccount] is that account, with the free nodes that are down. Result codes as NodeApi.sync.
 */
object NodeConfigStore {

    /**
     * Volatile, so a value set in fetch's callback is seen by reads on other threads. Any answer
     * other than a 200 that parses leaves the earlier account in place.
     */
    @Volatile
    var activeNodeAccount: NodeAccount? = null
        private set

    fun fetch(cb: (Int, String) -> Unit) {
        val session = RKApplication.sessionManager!!
        val body = JSONObject().put("used", session.usedAccountIds).put("time", System.currentTimeMillis() / 1000)
        ApiService.request("POST", "/lite/config", body) { code, res ->
            if (code == 200) ThreadUtils.parseJsonObject(res)?.let {
                session.configJson = it
                // When the answer has no "node" object, the value passed is null.
                AppPrefs.putString("lite_node", it.optJSONObject("node")?.toString())
                val failed = it.optJSONArray("failed")
                // A missing "failed" array gives an empty list, and ["a","b"] gives the list a, b.
                // A missing account_id gives an empty id.
                activeNodeAccount = NodeAccount(it.optString("account_id"), if (failed == null) emptyList() else (0 until failed.length()).map { i -> failed.getString(i) })
            }
            cb(NodeApi.resultCode(code, res), res)
        }
    }
}
