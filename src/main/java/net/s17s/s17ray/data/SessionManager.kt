/*
 * Holds the signed-in account's state. Simple values persist in the private "session" preferences
 * through property getters and setters, while node lists, tags, countries, news and several flags
 * live only in memory. ApiClient feeds it: sign-in fills the token and ids, GET /nodes goes
 * through applyNodes, and each session check goes through applyAccountState. applyAccountState
 * stores the raw answer, which the membership, trial, feature and notice properties read again on
 * every access. Node lookups by country, id and name all filter nodeList, and nodeSelection caches
 * one filtered list until the chosen country or tag changes.
 */
package net.s17s.s17ray.data

import android.app.Activity
import android.content.Context
import net.s17s.s17ray.common.json.JsonKeys
import android.graphics.drawable.Drawable
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.view.main.RKMainActivity
import net.s17s.s17ray.view.secondary.RKTips
import java.util.Timer

/** The signed-in account and the app's session state, kept in the "session" preferences. */
class SessionManager(context: Context) {

    /**
     * A separate file from AppPrefs' "app" preferences; clearUser removes only some of its keys.
     */
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var isLoggedIn: Boolean
        get() = prefs.getBoolean("logged_in", false)
        set(value) = prefs.edit().putBoolean("logged_in", value).apply()

    /** Sent with every API request. */
    var token: String
        get() = prefs.getString("token", "")!!
        set(value) = prefs.edit().putString("token", value).apply()

    /** The account's data from the server, filled by ApiClient.refreshUserInfo. */
    val userInfo = UserInfo()

    /** The signed-in account's id (uid); empty when signed out. */
    var accountId: String
        get() = prefs.getString("account_id", "")!!
        set(value) = prefs.edit().putString("account_id", value).apply()

    /** The account's email and phone as the server gave them at sign-in or registration. */
    var savedEmail: String
        get() = prefs.getString("email", "")!!
        set(value) = prefs.edit().putString("email", value).apply()

    var savedPhone: String
        get() = prefs.getString("phone", "")!!
        set(value) = prefs.edit().putString("phone", value).apply()

    /** An invitation code that registration applies when none is typed; blank for none. */
    var promoCode: String
        get() = prefs.getString("promo_code", "")!!
        set(value) = prefs.edit().putString("promo_code", value).apply()

    /** The promotion the login screen announces: JSON {name, end_time (epoch s)}; blank for none. */
    var newsConfig: String
        get() = prefs.getString("news_config", "")!!
        set(value) = prefs.edit().putString("news_config", value).apply()

    /** The app's name as the launcher shows it. */
    val appName: String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /** Unread notices (the home screen's red dot); kept as the string "placard_count" in AppPrefs. */
    var placardCount: Int
        get() = AppPrefs.getString("placard_count")?.toIntOrNull() ?: 0
        set(value) = AppPrefs.putString("placard_count", value.toString())

    /** Ids of the notices read; kept as a JSON array, "placard_read_list" in AppPrefs. */
    val placardsReadList: ArrayList<Int> by lazy {
        // Loaded from AppPrefs once, on first access; later changes live only in this list until
        // save writes it back.
        val list = ArrayList<Int>()
        val saved = AppPrefs.getString("placard_read_list")
        // getInt throws if the stored array holds a non-integer.
        if (saved != null) JSONArray(saved).let { for (i in 0 until it.length()) list.add(it.getInt(i)) }
        list
    }

    /** Persists the read notices. */
    fun save() {
        // Gson writes the ArrayList<Int> as a plain JSON array, such as [3,7], which the lazy
        // loader reads back with JSONArray.
        AppPrefs.putString("placard_read_list", Gson().toJson(placardsReadList))
    }

    /** The main screen while it is open (it shows the server weights page). */
    var mainActivity: RKMainActivity? = null

    /** The transport in use ("b", "f", "g" or "ts"), as AppPrefs keeps it. */
    val protocol: String get() = AppPrefs.protocol

    /** "ROUTING_GLOBLA" or "ROUTING_CHINA" (only the allowedPackages apps go through the VPN), as AppPrefs keeps it. */
    val routingMode: String get() = AppPrefs.routingMode

    /**
     * The account's VPN config from the server: "uid", "uid_rate", "alterid", the server "port", the
     * alternative server ("alt_server", "alt_port") and the server's other "ports"; null before it came.
     */
    var configJson: JSONObject?
        get() = ThreadUtils.parseJsonObject(prefs.getString("vpn_config", null))
        set(value) = prefs.edit().putString("vpn_config", value?.toString()).apply()

    /** The server port of the account's config; 0 without one. */
    val serverPort: Int get() = configJson?.optInt("port") ?: 0

    /**
     * Empty when no config is kept or the key is absent (the optString default).
     */
    val altServer: String get() = configJson?.optString("alt_server") ?: ""

    val altPort: Int get() = configJson?.optInt("alt_port") ?: 0

    /** The server's other ports of the account's config. */
    fun serverPorts(): List<Int> {
        val ports = configJson?.optJSONArray("ports") ?: return emptyList()
        // Reads each element with getInt, so [443, 8443] gives listOf(443, 8443); no config or no
        // ports array gives an empty list.
        return (0 until ports.length()).map { ports.getInt(it) }
    }

    /** The apps chosen for the VPN: "|"-joined {"appName","packageName"} records, or "a,b," package names. */
    var proxyApps: String
        get() = prefs.getString("proxy_apps", "")!!
        set(value) = prefs.edit().putString("proxy_apps", value).apply()

    /** The package names of proxyApps, each followed by "|". */
    val allowedPackages: String
        get() {
            val apps = proxyApps
            // A "|{" sequence marks the record form: split on | and read packageName from each
            // piece that parses as JSON. Otherwise the text is split on commas.
            val names = if (apps.contains("|{")) {
                apps.split("|").mapNotNull { ThreadUtils.parseJsonObject(it)?.optString("packageName") }
            } else {
                apps.split(",")
            }
            // Empty names are dropped, from the trailing comma of "a,b," or from records without
            // packageName. Each remaining name is followed by |, so "a,b," gives "a|b|".
            return names.filter { it.isNotEmpty() }.joinToString("") { "$it|" }
        }

    // ---- account screens (coupons, bind mail, tips, text pages)

    /** The open tips screen, which shows an arriving push message. */
    private var tips: RKTips? = null

    /**
     * Holds the tips screen until another attach replaces it.
     */
    fun attach(tips: RKTips) {
        this.tips = tips
    }

    /** A push message that arrived: the open tips screen shows it. */
    fun onPushMessage(message: String) {
        // The message is shown only when a tips screen is attached and not finishing; it is handed
        // over in a Bundle under "msg".
        tips?.takeIf { !it.isFinishing }?.showMessage(android.os.Bundle().apply { putString("msg", message) })
    }

    /** The account's email and its state (0 none, 1 not confirmed, 2 confirmed), as userInfo has them. */
    val email: String get() = userInfo.email

    val emailState: Int get() = userInfo.emailState

    /** 2 once the account's email is bound in this session. */
    var userState = 0

    /** When the account's VIP time ends, epoch seconds (userInfo's). */
    val expireTime: Int get() = userInfo.expireTime

    val userLevel: Int get() = userInfo.userLevel

    /** The notice the third text page (RKTextActivity 24003) shows; empty for none. */
    var contentText: String
        get() = prefs.getString("content_text", "")!!
        set(value) = prefs.edit().putString("content_text", value).apply()

    // ---- in-app web pages (RKWebActivity)

    /** How the purchase pages (21001, 21010) take the account: "1"/"2" id and token, "3" the name too, "4" the given html; the session check's "url_type". */
    val urlType: String get() = accountState.optString("url_type", "1")

    /** The server's session of the account, which the purchase pages go with. */
    val sessionId: String get() = userInfo.sessionId

    val helpPageUrl: String get() = ApiUrls.helpUrl()

    /** The page the full-screen guide (21014) shows, and its seconds before it closes itself (0 no countdown); empty for none. */
    var pendingUrl = ""
    var countdownSeconds = 0

    /** 1: closing the purchase page (21006) the first time offers the renewal (as protocolMode). */
    val promptMode: Int get() = protocolMode

    /** A notice text (nodeName) on which closing the guide page (21014) stops the VPN; null for none. */
    var nodeTarget: String? = null

    /** Stops the VPN when it runs. */
    fun disconnect() {
        val app = RKApplication.instance!!
        // isVpnRunning is cleared before stopVpn is called, and only when it was set, so a second
        // call does nothing.
        if (app.isVpnRunning) {
            app.isVpnRunning = false
            app.coreContext.stopVpn()
        }
    }

    // ---- nodes, regions and tags, protocol, per-app proxy, line check (node screens)

    /** The account's nodes as GET /nodes last sent them, and the same as a list. */
    var nodesData: JSONArray? = null
    val nodeList = ArrayList<JSONObject>()

    /** The server's recommended nodes (GET /nodes/recommend). */
    val recommendNodes = ArrayList<JSONObject>()

    /** The node tab a node was last chosen on (0 all, 1 recommended, 2 VIP). */
    var tabIndex = 0

    /** The id of the node the user chose; the main screen connects to it. */
    var currentNode: String?
        get() = prefs.getString("current_node", null)
        set(value) = prefs.edit().putString("current_node", value).apply()

    fun saveNode(node: JSONObject) {
        // Only the node's id, under JsonKeys.nodeIdKey, is stored; getString throws when the node
        // lacks it.
        currentNode = node.getString(JsonKeys.nodeIdKey())
    }

    private val tags = ArrayList<Tag>()
    /**
     * Ids of the tags whose JSON had "vip": true; getTags uses it to split free tags from VIP
     * ones.
     */
    private val vipTagIds = HashSet<Int>()
    private val countries = ArrayList<Country>()
    /**
     * Country code to the ids of its tags, which getCountries filters by.
     */
    private val countryTags = HashMap<String, Set<Int>>()

    /** Takes a GET /nodes answer: its "nodes" when present, and its "tags" and "countries". */
    fun applyNodes(answer: JSONObject) {
        // nodes is replaced only when the answer has that key, so a type 1 answer with only tags
        // and countries keeps the current node list.
        answer.optJSONArray("nodes")?.let { nodes ->
            nodesData = nodes
            nodeList.clear()
            for (i in 0 until nodes.length()) nodeList.add(nodes.getJSONObject(i))
        }
        // Tags and countries are always rebuilt; a missing array clears them.
        val tagArray = answer.optJSONArray("tags") ?: JSONArray()
        tags.clear()
        vipTagIds.clear()
        for (i in 0 until tagArray.length()) {
            // A tag that Tag.parse rejects is skipped, so it is never marked VIP either.
            val tag = Tag.parse(tagArray.getJSONObject(i).toString()) ?: continue
            tags.add(tag)
            if (tagArray.getJSONObject(i).optBoolean("vip")) vipTagIds.add(tag.id)
        }
        val countryArray = answer.optJSONArray("countries") ?: JSONArray()
        countries.clear()
        countryTags.clear()
        for (i in 0 until countryArray.length()) {
            val country = countryArray.getJSONObject(i)
            // getString throws for a country missing name or code, after the earlier countries
            // were already added.
            countries.add(Country(country.getString("name"), country.getString("code")))
            val ids = country.optJSONArray("tags") ?: JSONArray()
            // A country without a tags array gets an empty set; a repeated code keeps the tags of
            // its last entry, while countries lists it twice.
            countryTags[country.getString("code")] = (0 until ids.length()).map { ids.getInt(it) }.toSet()
        }
    }

    /** 0 all tags, 1 the free ones, 2 the VIP ones. */
    fun getTags(type: Int = 0): List<Tag> = tags.filter { type == 0 || (it.id in vipTagIds) == (type == 2) }

    /** The countries with nodes, or only those with nodes of [tag]. */
    fun getCountries(tag: Tag?): List<Country> = countries.filter { tag == null || countryTags[it.code]?.contains(tag.id) == true }

    /** The tag the region was chosen with; null for none. */
    var selectedTag: Tag?
        get() = Tag.parse(prefs.getString("selected_tag", null))
        set(value) = prefs.edit().putString("selected_tag", value?.toString()).apply()

    /** The country the main screen connects in; null for the best node anywhere. */
    var selectedCountry: Country? = ThreadUtils.parseJsonObject(prefs.getString("selected_country", null))?.let {
        // Read once, when the manager is built; later changes go through selectCountry.
        Country(it.getString("name"), it.getString("code"))
    }
        private set

    /** Chooses the country; [save] keeps it for the next start too. */
    fun selectCountry(country: Country?, save: Boolean) {
        selectedCountry = country
        // With save false only memory changes, so the stored choice comes back on the next start;
        // saving a null country writes a null string, which removes the key.
        if (save) prefs.edit().putString("selected_country", country?.let { JSONObject().put("name", it.name).put("code", it.code).toString() }).apply()
    }

    /** The protocol as the node host names know it: f and g run over b (as ACoreContext builds them). */
    val connectType: String get() = if (protocol == "f" || protocol == "g") "b" else protocol

    /** "1": proxyApps came from the keyword list (proxypackages); "2": from the disallow list. */
    var proxyMode: String
        get() = prefs.getString("proxy_mode", "1")!!
        set(value) = prefs.edit().putString("proxy_mode", value).apply()

    /** The user agreed to choose the apps that use the VPN. */
    var isAppControlOn: Boolean
        get() = prefs.getBoolean("app_control", false)
        set(value) = prefs.edit().putBoolean("app_control", value).apply()

    /** App icons by package name, as the app lists loaded them. */
    val iconCache = HashMap<String, Drawable?>()

    /** The seconds the account's node config stays valid ("max_age" of its last fetch); 0 before one. */
    val maxAge: Int get() = configJson?.optInt("max_age") ?: 0

    /** The latest log entries, sent with the line check. */
    val logCache = LogCache()

    // ---- main screen (RKMainActivity): the account's state as the session check answers it, and its node

    /** The last session check's answer (ApiClient.verifySession); empty before the first one. */
    private var accountState: JSONObject
        get() = ThreadUtils.parseJsonObject(prefs.getString("account_state", null)) ?: JSONObject()
        set(value) = prefs.edit().putString("account_state", value.toString()).apply()

    /** Takes a session check's answer: the account's state, its user info fields, the unread notices and a notice message. */
    fun applyAccountState(body: String) {
        // A body that does not parse to a JSON object changes nothing.
        val answer = ThreadUtils.parseJsonObject(body) ?: return
        // The whole answer is stored, so every property read from accountState sees it at once.
        accountState = answer
        userInfo.applyResponse(body)
        // A missing key keeps the previous latestVersionCode, because it is passed as the default.
        latestVersionCode = answer.optInt("latest_version_code", latestVersionCode)
        val placards = answer.optJSONArray("placards") ?: JSONArray()
        // Counts the answer's placard ids that are not in placardsReadList; ids [5, 6, 7] with 6
        // read give 2.
        placardCount = (0 until placards.length()).count { placards.getInt(it) !in placardsReadList }
        // A notice object sets nodeName and state and raises hasPendingNotice; without one, an
        // earlier pending notice stays.
        answer.optJSONObject("notice")?.let {
            nodeName = it.optString("text")
            state = it.optInt("state")
            hasPendingNotice = true
        }
    }

    /** The account has VIP time: the server said so, and the end it gave (0 for none) has not passed. */
    val isMember: Boolean
        get() = (userInfo.userLevel > 0 || userInfo.planType == 1) &&
                (userInfo.expireTime <= 0 || userInfo.expireTime * 1000L > System.currentTimeMillis())

    /** Seconds left of the free trial; 0 once it ended (or before the first session check). */
    fun trialRemaining(): Int = maxOf(0L, accountState.optLong("trial_end") - System.currentTimeMillis() / 1000).toInt()

    /** In the free trial: trial time left and no VIP time. */
    val isTrial: Boolean get() = !isMember && trialRemaining() > 0

    /** 0 when nobody is signed in (the main screen then starts over), 1 in the free trial, 2 otherwise. */
    fun mode(): Int = if (!isLoggedIn) 0 else if (isTrial) 1 else 2

    /** The plan's name the main screen shows as its title; empty without VIP time. */
    fun label(): String = if (isMember) accountState.optString("label") else ""

    /** When the VIP time ends, epoch seconds (0 for none). */
    val remainSeconds: Int get() = userInfo.expireTime

    /** The length of the current VIP period, seconds; 0 without one. */
    val totalSeconds: Int get() = accountState.optInt("total_seconds")

    /** The span the account may connect in: the VIP period, else the free trial; null before the first session check. */
    fun sessionTime(context: Context): SessionTime? {
        // For VIP time the start is remainSeconds minus totalSeconds (the end minus the length),
        // in ms, and the length is in minutes. An end of 1,000,000 s with a length of 86,400 s
        // gives a start of 913,600,000 ms and 1440 minutes.
        if (isMember && remainSeconds > 0 && totalSeconds > 0) return SessionTime((remainSeconds - totalSeconds) * 1000L, totalSeconds / 60)
        val start = accountState.optLong("trial_start")
        val end = accountState.optLong("trial_end")
        // Otherwise the span is the trial from trial_start and trial_end, in epoch seconds.
        // Missing keys read as 0, so the result is null unless both are set with the end after the
        // start.
        return if (end > start && start > 0) SessionTime(start * 1000, ((end - start) / 60).toInt()) else null
    }

    /** Signed up within the last day. */
    val isNewUser: Boolean get() = accountState.optBoolean("new_user")

    /** A new account without VIP time, which the first-run hint sends to the plans. */
    val isStartupNeeded: Boolean get() = isNewUser && !isMember

    /** 1: plans are bought in the app; otherwise on the purchase page. */
    val payMode: Int get() = accountState.optInt("pay_mode")

    /** 1 for an account that cannot sign out or take an invitation code; 0 for an email account. */
    val userType: Int get() = accountState.optInt("user_type")

    /** 1 while the account has no VIP time: some features first offer the renewal. */
    val protocolMode: Int get() = if (isMember) 0 else 1

    /** The account's usable coupons; the drawer shows a dot while it is above what was seen (AppPrefs.readCardVersion). */
    val userCardVersion: Int get() = accountState.optInt("card_version")

    /** A feature the server turns on for the app ("monitor", "alt_share"). */
    fun hasFeature(name: String): Boolean = accountState.optJSONObject("features")?.optBoolean(name) ?: false

    /** The newest notice's id, "0" for none; the main screen opens the notices when it changes. */
    val placardVersion: String
        get() {
            val ids = accountState.optJSONArray("placards") ?: return "0"
            // The newest id is the largest in the placards array, not the last one; [4, 9, 2]
            // gives "9".
            return (0 until ids.length()).maxOfOrNull { ids.getInt(it) }?.toString() ?: "0"
        }

    /** The newest app version the server knows (session check, version check). */
    var latestVersionCode: Int
        get() = prefs.getInt("latest_version_code", 0)
        set(value) = prefs.edit().putInt("latest_version_code", value).apply()

    /** A notice of the server to show once ([nodeName] its text, [state] 2 for a plain one). */
    @Volatile
    var hasPendingNotice = false
    /**
     * applyAccountState sets it from the notice's text; clearUser empties it.
     */
    var nodeName = ""
    var state = 0

    /** The session checks that failed in a row with an ended session. */
    var sessionRetryCount = 0

    /** The VPN ran since the main screen last checked (the main screen then tells an account without a plan). */
    var isRunning = false

    /** The launch event was sent for the signed-in account. */
    var hasShownLaunchEvent: Boolean
        get() = prefs.getBoolean("launch_event", false)
        set(value) = prefs.edit().putBoolean("launch_event", value).apply()

    /** The account's name: its email. */
    val accountName: String get() = savedEmail

    /** A note the guides keep. */
    var sessionNote: String
        get() = prefs.getString("session_note", "")!!
        set(value) = prefs.edit().putString("session_note", value).apply()

    /** The step guide that is due (1 to 3), 0 for none. */
    var step: Int
        get() = prefs.getInt("guide_step", 0)
        set(value) = prefs.edit().putInt("guide_step", value).apply()

    /** The account's VPN config, as the rating prompt reads it (no "uid_rate" yet: ask for a rating). */
    val rateConfig: JSONObject? get() = configJson

    /** The session id (userInfo.sessionId) the last web token was had for. */
    var latestSessionId: String
        get() = prefs.getString("latest_session_id", "")!!
        set(value) = prefs.edit().putString("latest_session_id", value).apply()

    /** Signed in with a session token: the main screen can show the account. */
    val isAppDataReady: Boolean get() = isLoggedIn && token.isNotEmpty()

    /** 1 when the start page must run first (nobody signed in). */
    val startMode: Int get() = if (isAppDataReady) 0 else 1

    /** Settings of the main screen (AppPrefs): connect by itself, go to the background once connected. */
    val isAutoConnect: Boolean get() = AppPrefs.getBoolean("auto_connect")
    val isAutoBackground: Boolean get() = AppPrefs.getBoolean("auto_background")

    /** The server shows the account the log window (RKLogSceneUtils): the session check's "log_scene". */
    val isLogSceneEnabled: Boolean get() = accountState.optBoolean("log_scene")

    /** 1: a dropped connection is made again. */
    fun connectMode(): Int = if (isAutoConnect) 1 else 0

    /** The main screen asked for a connection that has not come up yet. */
    fun hasPendingConnect(): Boolean = RKApplication.instance!!.mainPending

    /** The news as the server last sent it ([{id, title}]). */
    var news: JSONArray? = null

    fun newsArray(): JSONArray? = news

    /** Forgets the signed-in account's state (the token stays for the sign-out request); [done] then runs on a worker thread. */
    fun clearUser(done: () -> Unit) {
        // Only these three keys, configJson, news and the pending notice are cleared; ids,
        // isLoggedIn and the node choices are left as they are.
        prefs.edit().remove("account_state").remove("launch_event").remove("latest_session_id").apply()
        configJson = null
        news = null
        hasPendingNotice = false
        nodeName = ""
        // done is handed to ThreadUtils.runInBackground only after the clears above were made.
        ThreadUtils.runInBackground(done)
    }

    /**
     * An empty country keeps every node; "JP" keeps only the nodes whose country is JP.
     */
    private fun nodesOf(country: String) = nodeList.filter { country.isEmpty() || it.optString("country") == country }

    /** The groups the main screen looks its node up in before all nodes: the chosen country, unless the chosen node is elsewhere. */
    val nodeNames: List<String>
        get() {
            val code = selectedCountry?.code ?: return emptyList()
            val chosen = currentNode?.let { getNodeById(it) }
            // The group is the chosen country when no node is chosen or the chosen node is in it.
            // A chosen node elsewhere gives no group, so lookups fall back to all nodes.
            return if (chosen == null || chosen.optString("country") == code) listOf(code) else emptyList()
        }

    /** The [index]-th (from 1) node of country [name], "" for all nodes; null past the end. */
    fun findNodeInfo(name: String, index: Int): JSONObject? = nodesOf(name).getOrNull(index - 1)

    /** The chosen node's place (from 1) in the first of nodeNames, or in all nodes; null when none is chosen or it is gone. */
    val selectedIndex: Int?
        get() {
            val node = currentNode?.let { getNodeById(it) } ?: return null
            // The group always holds the chosen node, because nodeNames drops a country the node
            // is not in, so the result is at least 1. indexOf matches the very JSONObject that
            // getNodeById found in nodeList, and the third node of its group gives 3.
            return nodesOf(nodeNames.firstOrNull() ?: "").indexOf(node) + 1
        }

    /**
     * The first node whose id key matches; null when no node matches or the list is empty.
     */
    fun getNodeById(id: String): JSONObject? = nodeList.find { it.optString(JsonKeys.nodeIdKey()) == id }

    /** The node named [key]. */
    fun findNodeConfig(key: String): JSONObject? = nodeList.find { it.optString(JsonKeys.nameKey()) == key }

    /** Node id -> how many nodes its country has. */
    val nodeCounts: JSONObject?
        get() {
            if (nodeList.isEmpty()) return null
            val counts = JSONObject()
            // Every node of a country gets the same count, so three JP nodes each map to 3; the
            // counting rescans nodeList for each node.
            for (node in nodeList) counts.put(node.optString(JsonKeys.nodeIdKey()), nodesOf(node.optString("country")).size)
            return counts
        }

    /** The description of the main screen's node ({"desc"} JSON), empty when it has none. */
    val nodeDesc: String get() = ThreadUtils.parseJsonObject(AppPrefs.panelConfig)?.takeIf { it.has("desc") }?.toString() ?: ""

    /** 1 when the user chose a node, 0 when the main screen picks one. */
    val nodeMode: Int get() = if (currentNode.isNullOrEmpty()) 0 else 1

    /** 1 when the node is picked for the user (smart connect), 0 for a chosen one. */
    val sessionType: Int get() = if (nodeMode == 1) 0 else 1

    /** 1: a failed connection moves on to the next of autoNodes (only when no node was chosen). */
    fun autoRetryMode(): Int = if (nodeMode == 1) 0 else 1

    /** The nodes the account can use, least loaded first. */
    val autoNodes: List<JSONObject> get() = nodeList.filter { it.optBoolean("available") }.sortedBy { it.optInt("load") }

    val availableNodeCount: Int get() = nodeList.count { it.optBoolean("available") }

    /** The node config the main screen starts with when none was kept: the least loaded usable node. */
    fun buildDefaultConfig(): JSONObject? = autoNodes.firstOrNull()

    /** The main screen's node: the free version's, else the one kept in AppPrefs.panelConfig. */
    fun getNode(activity: Activity): NodeInfo? =
        if (RKApplication.instance!!.isUiFlag) NodeManager.currentNode() else NodeInfo.parse(AppPrefs.panelConfig)

    /** The node id the main screen connected to last; set when its config came. */
    var latestNode: String
        get() = prefs.getString("latest_node", "")!!
        set(value) = prefs.edit().putString("latest_node", value).apply()

    val savedNode: String get() = currentNode ?: ""

    /** The free version's shared accounts used up, "id," each. */
    var usedAccountIds: String
        get() = prefs.getString("used_account_ids", "")!!
        set(value) = prefs.edit().putString("used_account_ids", value).apply()

    /** The failed connections reported (ApiClient.reportConnectFailure), oldest first. */
    val nodeReport = JSONArray()

    /** The main screen's node state (dirty after a network change). */
    val nodeState = NodeState()

    /** Timer of the main screen's periodic work. */
    val scheduler by lazy { Timer(true) }

    /**
     * Cache for nodeSelection, kept with its keys so it can be reused until the country or tag
     * changes.
     */
    private var selection: NodeSelection? = null

    /** The nodes of the chosen country ("all") and tag ("auto") to go through; made again when either changes. */
    val nodeSelection: NodeSelection?
        get() {
            // Without nodes there is no selection, and the cache is left as it is.
            if (nodeList.isEmpty()) return null
            val country = selectedCountry?.code ?: "all"
            val tag = selectedTag?.name ?: "auto"
            // Returning the cached object keeps its index across calls.
            selection?.let { if (it.countryCode == country && it.tagName == tag) return it }
            // "all" keeps every country. "auto" keeps every tag, while a named tag keeps only
            // nodes whose tags array holds its id, which drops nodes without tags.
            val nodes = nodeList.filter { n ->
                (country == "all" || n.optString("country") == country) &&
                        (tag == "auto" || selectedTag!!.id.let { id -> n.optJSONArray("tags")?.let { a -> (0 until a.length()).any { a.getInt(it) == id } } ?: false })
            }
            // The new selection starts at index 0 and replaces the cache.
            return NodeSelection(country, tag, nodes).also { selection = it }
        }
}
