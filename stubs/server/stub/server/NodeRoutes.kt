// Part of the API server's stand-in (see StubServer.kt): the nodes an account may use, by country
// and tag with their free/VIP flags; the recommended nodes; the client IP and server check of the
// line check, and the line-check reports it stores.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import stub.server.StubServer.Call
import stub.server.StubServer.Companion.error
import stub.server.StubServer.Companion.ok
import stub.server.StubServer.Companion.signedIn
import java.util.Base64
import java.util.WeakHashMap

/** The node catalogue, which accounts have a paid VIP plan, and the line-check reports. */
class Nodes {

    class Node(val id: String, val name: String, val country: String, val countryName: String, val host: String,
               val server: String, val port: Int, val vip: Boolean, val tags: Set<Int>, var load: Int) {
        var online = true
    }

    class Tag(val id: Int, val name: String, val label: String, val vip: Boolean)

    class Report(val uid: String, val report: JsonObject)

    val domain = "node.test"
    val nodes = arrayListOf(
        Node("hk1", "Hong Kong 1", "HK", "Hong Kong", "hk1", "127.0.0.1", 443, false, setOf(1), 35),
        Node("hk2", "Hong Kong 2", "HK", "Hong Kong", "hk2", "127.0.0.1", 443, true, setOf(1, 2), 20),
        Node("jp1", "Tokyo 1", "JP", "Japan", "jp1", "127.0.0.1", 443, false, setOf(1, 3), 60),
        Node("us1", "Los Angeles 1", "US", "United States", "us1", "127.0.0.1", 443, true, setOf(2, 3), 10),
        Node("sg1", "Singapore 1", "SG", "Singapore", "sg1", "127.0.0.1", 443, false, emptySet(), 80))
    val tags = arrayListOf(Tag(1, "video", "Video", false), Tag(2, "streaming", "Streaming", true), Tag(3, "gaming", "Gaming", true))

    /** Uids whose VIP plan is paid; only a test's own call adds one (a new account is unpaid). */
    val vipUids = HashSet<String>()
    val reports = ArrayList<Report>()

    /** The account may connect: the node is online, and free or the account is VIP. */
    fun available(node: Node, uid: String) = node.online && (!node.vip || uid in vipUids)

    fun toJson(node: Node, uid: String) = JsonObject().apply {
        addProperty("id", node.id)
        addProperty("name", node.name)
        addProperty("country", node.country)
        addProperty("country_name", node.countryName)
        addProperty("server", node.server)
        addProperty("port", node.port)
        addProperty("host", node.host)
        addProperty("domain", domain)
        addProperty("node_type", if (node.vip) 1 else 0)
        addProperty("vip", node.vip)
        addProperty("available", available(node, uid))
        addProperty("load", node.load)
        add("tags", JsonArray().apply { node.tags.forEach { add(it) } })
    }
}

private val states = WeakHashMap<StubServer, Nodes>()

val StubServer.nodes: Nodes get() = synchronized(states) { states.getOrPut(this) { Nodes() } }

fun StubServer.nodeRoutes() {
    // type 0: the nodes with the tags and countries; type 1: only the tags and countries (the region list).
    route("GET", "/nodes") { call -> signedIn(call.account) { synchronized(nodes) { nodeList(it.uid, call.str("type") != "1") } } }
    // The three available nodes with the least load.
    route("GET", "/nodes/recommend") { call ->
        signedIn(call.account) { account ->
            synchronized(nodes) {
                val best = nodes.nodes.filter { nodes.available(it, account.uid) }.sortedBy { it.load }.take(3)
                ok(JsonObject().apply { add("nodes", JsonArray().apply { best.forEach { add(nodes.toJson(it, account.uid)) } }) })
            }
        }
    }
    route("GET", "/client/ip") { call -> ok(JsonObject().apply { addProperty("ip", call.remote) }) }
    route("GET", "/server/check") { _ ->
        ok(JsonObject().apply {
            addProperty("status", "ok")
            addProperty("online_nodes", synchronized(nodes) { nodes.nodes.count { it.online } })
        })
    }
    // The line-check report: {"report": Base64 of the report JSON}.
    route("POST", "/line/report") { call ->
        signedIn(call.account) { account ->
            val report = try {
                JsonParser.parseString(String(Base64.getMimeDecoder().decode(call.str("report")))).asJsonObject
            } catch (e: Exception) {
                null
            }
            if (report == null) error(400, 1700, "The report is no Base64 JSON object")
            else synchronized(nodes) {
                nodes.reports.add(Nodes.Report(account.uid, report))
                ok(JsonObject().apply { addProperty("id", nodes.reports.size) }, 201)
            }
        }
    }
}

private fun StubServer.nodeList(uid: String, withNodes: Boolean) = ok(JsonObject().apply {
    if (withNodes) add("nodes", JsonArray().apply { nodes.nodes.forEach { add(nodes.toJson(it, uid)) } })
    add("tags", JsonArray().apply {
        nodes.tags.forEach { tag ->
            add(JsonObject().apply {
                addProperty("id", tag.id)
                addProperty("name", tag.name)
                addProperty("label", tag.label)
                addProperty("image_url", "")
                addProperty("vip", tag.vip)
            })
        }
    })
    // The countries that have nodes, each with the tags of its nodes.
    add("countries", JsonArray().apply {
        nodes.nodes.groupBy { it.country }.forEach { (code, members) ->
            add(JsonObject().apply {
                addProperty("code", code)
                addProperty("name", members[0].countryName)
                add("tags", JsonArray().apply { members.flatMap { it.tags }.distinct().forEach { add(it) } })
            })
        }
    })
})
