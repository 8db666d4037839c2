/*
 * Holds one node's address fields and builds them from node JSON. parse returns null instead of
 * throwing for null, bad JSON or a missing or wrongly typed key, and isUsable checks the address
 * and port range.
 */
package net.s17s.s17ray.data

import org.json.JSONObject

/** A lite-mode node: the server address and port, and the host and domain its TLS name is made of. */
data class NodeInfo(val server: String, val port: Int, val domain: String, val host: String, val name: String = "") {

    /** The node's name, or its host name when it has none. */
    fun displayName(): String = name.ifEmpty { "$host.$domain" }

    /** It has an address to connect to. */
    fun isUsable(): Boolean = server.isNotEmpty() && port in 1..65535

    companion object {
        /** Reads the keys of a node JSON (server, port, domain, host, and name if any); null when the text is no such node. */
        fun parse(json: String?): NodeInfo? {
            return try {
                // A null json returns null before any parsing.
                val node = JSONObject(json ?: return null)
                NodeInfo(node.getString("server"), node.getInt("port"), node.getString("domain"), node.getString("host"), node.optString("name"))
            } catch (e: Exception) {
                null
            }
        }
    }
}
