// Part of the API server's stand-in (see StubServer.kt): what the main screen asks for. The
// account's state (trial, VIP time, data flow, check-in, notices, feature flags) as the session
// check answers it; the news (the notices' titles), the version check, the web token, sign-out;
// the VPN config of a node (refused for a node above the account's plan), the free-version
// config, and the connection reports that use up the account's flow.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stub.server.StubServer.Call
import stub.server.StubServer.Companion.error
import stub.server.StubServer.Companion.log
import stub.server.StubServer.Companion.ok
import stub.server.StubServer.Companion.page
import stub.server.StubServer.Reply
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.abs

/** The main screen's state of the accounts, and the app versions this server serves. */
class MainScreen {

    class State(val firstSeen: Long) {
        val sessionId: String = UUID.randomUUID().toString()
        /** Bytes the connection reports counted. */
        var flowUsed = 0L
        /** The days ("yyyyMMdd") the account checked in. */
        val checkins = HashSet<String>()
        /** Start of the current VIP period, epoch seconds; 0 while there is none. */
        var periodStart = 0L
        val reports = ArrayList<JsonObject>()
        val failures = ArrayList<JsonObject>()
    }

    private val states = WeakHashMap<Account, State>()

    /** The newest version code, and the oldest one the server still serves (older ones must update). */
    var latestVersionCode = 1
    var minVersionCode = 1

    /** The account's state; the free trial starts when the server first sees the account here. */
    @Synchronized
    fun of(account: Account): State = states.getOrPut(account) { State(System.currentTimeMillis()) }

    companion object {
        const val TRIAL_SECONDS = 24 * 3600L
        const val FREE_FLOW = 1L shl 30
        const val CHECKIN_FLOW = 100L shl 20
        const val VIP_FLOW = 100L shl 30
        /** Seconds a VPN config stays valid. */
        const val MAX_AGE = 3600
        /** A device clock further off than this is refused (errCode 1004). */
        const val MAX_CLOCK_SKEW_S = 600L

        fun today(): String = SimpleDateFormat("yyyyMMdd").format(Date())
    }
}

private val mainScreens = WeakHashMap<StubServer, MainScreen>()

val StubServer.mainScreen: MainScreen get() = synchronized(mainScreens) { mainScreens.getOrPut(this) { MainScreen() } }

/** VIP time running: bought (or a used time card) through the account screens, or a VIP plan the node catalogue knows. */
fun StubServer.isMember(account: Account): Boolean =
    accountScreens.of(account).expireAt * 1000 > System.currentTimeMillis() || synchronized(nodes) { account.uid in nodes.vipUids }

fun StubServer.mainRoutes() {
    route("GET", "/session") { call ->
        call.account?.let { ok(accountState(it)) } ?: error(401, 3305, "Your session has ended, please sign in again")
    }
    // The notices' titles, newest first.
    route("GET", "/news") { _ ->
        ok(JsonObject().apply {
            add("news", JsonArray().apply {
                info.placards().forEach { p -> add(JsonObject().apply { addProperty("id", p.id); addProperty("title", p.title) }) }
            })
        })
    }
    // A news item's page: the notice of that id.
    route("GET", "/web/news") { call -> placardPage(call.str("id")) }
    route("GET", "/app/version") { call ->
        val code = call.str("version_code").toIntOrNull() ?: 0
        val screen = mainScreen
        if (code < screen.minVersionCode) error(404, 404, "This version is no longer supported, please update")
        else ok(JsonObject().apply {
            addProperty("latest_version_code", screen.latestVersionCode)
            addProperty("min_version_code", screen.minVersionCode)
        })
    }
    // The token the purchase pages take; the body is the token itself.
    route("POST", "/web/token") { call ->
        call.account?.let { Reply(200, accounts.newToken(it), "text/plain; charset=utf-8") } ?: error(401, 3305, "Sign in first")
    }
    route("POST", "/user/logout") { call ->
        if (call.account == null || !accounts.dropToken(call.str("token"), call.account)) error(401, 3305, "Not signed in")
        else ok()
    }
    route("POST", "/vpn/config") { call -> call.account?.let { vpnConfig(it, call) } ?: error(401, 3305, "Sign in first") }
    route("POST", "/lite/config") { call -> call.account?.let { liteConfig(it, call) } ?: error(401, 3305, "Sign in first") }
    // What a connection used: its bytes come off the account's flow.
    route("POST", "/connection/report") { call ->
        val account = call.account ?: return@route error(401, 3305, "Sign in first")
        val report = call.body.get("report")?.takeIf { it.isJsonObject }?.asJsonObject ?: return@route error(400, 400, "No report")
        val bytes = report.get("bytes")?.asLong ?: 0L
        if (bytes < 0) return@route error(400, 400, "Bad byte count")
        val state = mainScreen.of(account)
        synchronized(state) {
            state.flowUsed += bytes
            state.reports.add(report)
        }
        ok(JsonObject().apply { addProperty("remaining_flow", remainingFlow(account)) })
    }
    route("POST", "/connection/failure") { call ->
        val account = call.account ?: return@route error(401, 3305, "Sign in first")
        val state = mainScreen.of(account)
        synchronized(state) { state.failures.add(call.body.get("info")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()) }
        log("connect failure of ${account.uid}: ${call.body}")
        ok()
    }
    // The check-in page (opened with the session token): the first visit of a day checks the account in and adds flow.
    route("GET", "/web/checkin") { call ->
        val account = call.account ?: accounts.byToken(call.str("token")) ?: return@route page(401, "Check in", "<p>Sign in again to check in.</p>")
        val state = mainScreen.of(account)
        val first = synchronized(state) { state.checkins.add(MainScreen.today()) }
        val text = if (first) "<p>Checked in: ${MainScreen.CHECKIN_FLOW shr 20} MB were added.</p>" else "<p>You have checked in today.</p>"
        page(200, "Check in", text)
    }
}

/** Flow the account may still use: the free allowance, the check-ins, and the VIP allowance while VIP time runs. */
private fun StubServer.remainingFlow(account: Account): Long {
    val state = mainScreen.of(account)
    return synchronized(state) {
        MainScreen.FREE_FLOW + state.checkins.size * MainScreen.CHECKIN_FLOW + (if (isMember(account)) MainScreen.VIP_FLOW else 0L) - state.flowUsed
    }
}

/** The account as the main screen shows it, with the user info fields of the account screens. */
private fun StubServer.accountState(account: Account): JsonObject {
    val now = System.currentTimeMillis() / 1000
    val state = mainScreen.of(account)
    val member = isMember(account)
    val expireAt = accountScreens.of(account).expireAt
    val json = membershipInfo(account)
    synchronized(state) {
        // A VIP period starts when the server first sees the time running; it ends with it.
        if (!member) state.periodStart = 0 else if (state.periodStart == 0L) state.periodStart = now
        json.addProperty("uid", account.uid)
        json.addProperty("session_id", state.sessionId)
        json.addProperty("trial_start", state.firstSeen / 1000)
        json.addProperty("trial_end", state.firstSeen / 1000 + MainScreen.TRIAL_SECONDS)
        json.addProperty("new_user", now - state.firstSeen / 1000 < MainScreen.TRIAL_SECONDS)
        json.addProperty("plan_type", if (member) 1 else 0)
        json.addProperty("vip_level", if (member) 1 else 0)
        json.addProperty("label", if (member) "VIP" else "")
        json.addProperty("total_seconds", if (member && expireAt > 0) expireAt - state.periodStart else 0)
        json.addProperty("checkin_status", if (MainScreen.today() in state.checkins) 1 else 0)
        json.addProperty("latest_version_code", mainScreen.latestVersionCode)
        json.addProperty("pay_mode", 0)
        json.addProperty("user_type", 0)
        json.addProperty("log_scene", account.logScene)
        json.addProperty("card_version", accountScreens.of(account).coupons.count { !it.used && it.expired > System.currentTimeMillis() })
        json.add("placards", JsonArray().apply { info.placards().forEach { add(it.id) } })
        json.add("features", JsonObject().apply {
            addProperty("monitor", true)
            addProperty("alt_share", false)
        })
        if (!member && expireAt in 1 until now) json.add("notice", JsonObject().apply {
            addProperty("text", "Your VIP time has ended. Renew to use the VIP nodes again.")
            addProperty("state", 1)
        })
    }
    json.addProperty("remaining_flow", remainingFlow(account))
    return json
}

/** A device clock off by more than the allowed skew (errCode 1004), or null when it is fine. */
private fun clockError(call: Call): Reply? {
    val time = call.str("time").toLongOrNull() ?: return error(400, 400, "No device time")
    return if (abs(time - System.currentTimeMillis() / 1000) > MainScreen.MAX_CLOCK_SKEW_S) error(400, 1004, "The device time is wrong") else null
}

/** The account's user and server settings for the VPN core. */
private fun StubServer.coreConfig(account: Account, port: Int) = JsonObject().apply {
    addProperty("max_age", MainScreen.MAX_AGE)
    addProperty("uid", UUID.nameUUIDFromBytes(("vmess:" + account.uid).toByteArray()).toString())
    addProperty("uid_rate", UUID.nameUUIDFromBytes(("rate:" + account.uid).toByteArray()).toString())
    addProperty("alterid", 4)
    addProperty("port", port)
    add("ports", JsonArray().apply { add(port + 1000) })
    addProperty("alt_server", "")
    addProperty("alt_port", 0)
}

/**
 * The VPN config of node [node_id]: refused (errCode 1001) for an offline node, a VIP node of an
 * account without VIP time, or an account that used up its flow or its trial.
 */
private fun StubServer.vpnConfig(account: Account, call: Call): Reply {
    clockError(call)?.let { return it }
    val node = synchronized(nodes) { nodes.nodes.find { it.id == call.str("node_id") } } ?: return error(404, 1002, "No such node")
    val member = isMember(account)
    val trialEnd = mainScreen.of(account).firstSeen / 1000 + MainScreen.TRIAL_SECONDS
    return when {
        !node.online -> error(403, 1001, "This node is offline")
        node.vip && !member -> error(403, 1001, "This node needs a VIP plan")
        !member && System.currentTimeMillis() / 1000 >= trialEnd -> error(403, 1001, "The free trial has ended")
        remainingFlow(account) <= 0 -> error(403, 1001, "No flow left")
        else -> ok(coreConfig(account, node.port))
    }
}

/**
 * The free version's config: the least loaded online free node for a shared free account the app
 * has not used up yet ([used]: "id," list), with that node's address and the free nodes that are down.
 */
private fun StubServer.liteConfig(account: Account, call: Call): Reply {
    clockError(call)?.let { return it }
    val used = call.str("used").split(",").filter { it.isNotEmpty() }.toSet()
    val free = synchronized(nodes) { nodes.nodes.filter { it.online && !it.vip }.sortedBy { it.load } }
    val down = synchronized(nodes) { nodes.nodes.filter { !it.online && !it.vip }.map { it.id } }
    val shared = (1..3).map { "free-$it" }.firstOrNull { it !in used }
    if (free.isEmpty() || shared == null || remainingFlow(account) <= 0) return error(403, 1001, "No free node can be used now")
    val node = free[0]
    return ok(coreConfig(account, node.port).apply {
        addProperty("account_id", shared)
        add("failed", JsonArray().apply { down.forEach { add(it) } })
        add("node", JsonObject().apply {
            addProperty("name", node.name)
            addProperty("server", node.server)
            addProperty("port", node.port)
            addProperty("domain", nodes.domain)
            addProperty("host", node.host)
        })
    })
}
