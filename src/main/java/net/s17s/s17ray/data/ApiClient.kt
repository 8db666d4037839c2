/*
 * Wraps each server endpoint the app calls in one function over ApiService.request, which builds
 * the JSON body or URL-encoded query and hands the callback the HTTP status and raw body. Several
 * calls first fold a successful answer into the shared SessionManager before their callback runs,
 * so callers read a session that is already updated. The answers folded in are the sign-in token
 * and ids, user info, nodes, account state, news and the latest version. A list of activity-bound
 * listeners also hears every session check, and device identity and package data come from
 * AppPrefs, Build and the package manager.
 */
package net.s17s.s17ray.data

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.view.View
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.core.ConnectionStats
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID

/** The app's API calls, over ApiService; callbacks get (HTTP status or 0, body text). */
object ApiClient {

    // ---- account (RKLoginActivity)

    /**
     * Signs in from this device. 200 answers {uid, token, email, tel}, which is kept in the
     * session; errCode 3303 (device limit) lists the account's devices. [cb] runs on [handler].
     */
    fun signIn(activity: Activity, handler: Handler, email: String, password: String, accountType: Int, cb: (Int, String) -> Unit) {
        // The device object (see device) goes with the sign-in so the server can count this
        // install against the account's device places; its id is the persistent deviceId.
        val body = JSONObject().put("email", email).put("password", password).put("account_type", accountType).put("device", device(activity))
        ApiService.request("POST", "/user/login", body) { code, res ->
            if (code == 200) storeSession(res)
            // Posting to handler moves cb onto that handler's thread; the session was stored
            // earlier, on the thread the request callback ran on.
            handler.post { cb(code, res) }
        }
    }

    /**
     * Makes an account signed in from this device, answered as [signIn]. A blank [inviteCode]
     * takes the session's promoCode. [cb] runs on [handler].
     */
    fun register(activity: Activity, handler: Handler, email: String, password: String, inviteCode: String, cb: (Int, String) -> Unit) {
        // A typed code wins; only a blank (empty or whitespace) one falls back to the stored
        // promoCode, which may itself be empty.
        val code = inviteCode.ifBlank { RKApplication.sessionManager!!.promoCode }
        val body = JSONObject().put("email", email).put("password", password).put("invite_code", code).put("device", device(activity))
        // The result is named status here because code already holds the invitation code.
        ApiService.request("POST", "/user/register", body) { status, res ->
            if (status == 200) storeSession(res)
            handler.post { cb(status, res) }
        }
    }

    /** Checks the code [sendEmailCode] mailed to [email]; on success that is the account's email. */
    fun verifyAccount(activity: Activity, email: String, code: String, cb: (Int, String) -> Unit) {
        ApiService.request("POST", "/user/email/verify", JSONObject().put("email", email).put("code", code)) { status, res ->
            if (status in 200..300) RKApplication.sessionManager!!.savedEmail = email
            cb(status, res)
        }
    }

    /**
     * Mails a code to [email] for a purpose: 0 binding the email, 1 resetting the password,
     * 2 verifying the account's email. The server answers 202; errCode 1605 means too many requests.
     */
    fun requestEmailCode(email: String, type: Int, cb: (Int, String) -> Unit) {
        // cb is passed straight through, so the caller gets the raw status and body and the
        // session is not touched.
        ApiService.request("POST", "/code/email", JSONObject().put("email", email).put("type", type), cb = cb)
    }

    /** Mails the code that [verifyAccount] checks. */
    fun sendEmailCode(email: String, cb: (Int, String) -> Unit) = requestEmailCode(email, 2, cb)

    /** Sends a code by SMS to the phone number [phone] in [areaCode] (digits, e.g. "852"). */
    fun requestVerificationCode(areaCode: String, phone: String, cb: (Int, String) -> Unit) {
        ApiService.request("POST", "/code/sms", JSONObject().put("area_code", areaCode).put("phone", phone), cb = cb)
    }

    /**
     * Sets a new [password] with the [code] sent for the reset; [account] is an email when
     * [areaCode] is blank, else a phone number.
     */
    fun sendResetRequest(areaCode: String, account: String, password: String, code: String, cb: (Int, String) -> Unit) {
        val body = JSONObject().put("area_code", areaCode).put("account", account).put("password", password).put("code", code)
        ApiService.request("POST", "/user/password/reset", body, cb = cb)
    }

    /** Frees one of an account's device places (a 3303 answer lists them); 204 when done. */
    fun unbindDevice(uid: String, deviceId: String, cb: (Int, String) -> Unit) {
        // After a 3303 sign-in no session was stored (storeSession runs only on 200), so the uid
        // comes from the caller rather than from the session.
        ApiService.request("POST", "/user/device/unbind", JSONObject().put("uid", uid).put("device_id", deviceId), cb = cb)
    }

    /** This install's id, made once and kept in AppPrefs; the server counts devices by it. */
    val deviceId: String
        @Synchronized get() = AppPrefs.getString("device_id") ?: UUID.randomUUID().toString().also { AppPrefs.putString("device_id", it) }

    /** The language of the app's resources, e.g. "zh" or "en". */
    fun getLanguage(context: Context): String = context.resources.configuration.locale.language

    /** The country of the app's resources, e.g. "CN" or "US"; empty when the locale names none (push topics per region). */
    fun currentRegion(): String = RKApplication.instance!!.resources.configuration.locale.country

    /**
     * device_name prefers the user-set device name from Settings.Global and falls back to
     * Build.MODEL when that setting is null.
     */
    private fun device(context: Context): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("device_name", Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL)
        .put("device_model", Build.MODEL)
        .put("platform", "android")

    /**
     * The session is written only when the body parses to a JSON object. optString gives an empty
     * string for any missing key, so a 200 without tel clears savedPhone.
     */
    private fun storeSession(body: String) {
        val obj = ThreadUtils.parseJsonObject(body) ?: return
        val session = RKApplication.sessionManager!!
        session.token = obj.optString("token")
        session.accountId = obj.optString("uid")
        session.savedEmail = obj.optString("email")
        session.savedPhone = obj.optString("tel")
    }

    // ---- promoter (view/promoter)

    /** The account's data, user info JSON; on success it is kept in the session's userInfo. */
    fun refreshUserInfo(activity: Activity? = null, cb: (Int, String) -> Unit) {
        // Goes through userInfoRequest, so an answer in 200..300 is applied to userInfo before cb
        // sees it.
        userInfoRequest("GET", "/user/info", cb = cb)
    }

    /** Verifies the account's phone with the code [requestVerificationCode] sent; answers user info JSON. */
    fun bindTelephone(phone: String, areaCode: String, code: String, cb: (Int, String) -> Unit) {
        val body = JSONObject().put("phone", phone).put("area_code", areaCode).put("code", code)
        // Sent without userInfoRequest, so the user info in the answer is not applied to the
        // session here.
        ApiService.request("POST", "/promoter/tel", body, cb = cb)
    }

    /** Binds another user's invitation [code] to the account; on success the answered user info is kept. */
    fun bindPromoterCode(activity: Activity, code: String, cb: (Int, String) -> Unit) {
        userInfoRequest("POST", "/promoter/bind", JSONObject().put("code", code), cb = cb)
    }

    /** A page of the users who bound the account's code: {count, promoters: [{email, email_status}]}. */
    fun fetchPromoters(token: String, offset: String, limit: String, cb: (Int, String) -> Unit) {
        // queryOf URL-encodes each value, so a token with reserved characters survives; offset "0"
        // and limit "20" add &offset=0&limit=20 after the token.
        ApiService.request("GET", "/promoter/promoters?" + queryOf("token" to token, "offset" to offset, "limit" to limit), cb = cb)
    }

    /** A page of the account's commissions: {count, commissions: [{email, amount, created_at}]}. */
    fun fetchCommissions(offset: String, limit: String, cb: (Int, String) -> Unit) {
        ApiService.request("GET", "/promoter/commissions?" + queryOf("offset" to offset, "limit" to limit), cb = cb)
    }

    /** A page of the withdraw records of account [accountId]: {count, withdraws: [{amount, alipay_account, status, created_at}]}. */
    fun fetchWithdrawRecords(accountId: String, offset: String, limit: String, cb: (Int, String) -> Unit) {
        // The account is named by uid in the query, not taken from the session token.
        ApiService.request("GET", "/promoter/withdraws?" + queryOf("uid" to accountId, "offset" to offset, "limit" to limit), cb = cb)
    }

    /** Asks for [amount] of the balance to be paid to an Alipay account; answers the new record. */
    fun withdraw(amount: Double, account: String, name: String, phone: String, cb: (Int, String) -> Unit) {
        // amount goes in as a JSON number, not a string.
        val body = JSONObject().put("amount", amount).put("alipay_account", account).put("alipay_name", name).put("alipay_phone", phone)
        ApiService.request("POST", "/promoter/withdraw", body, cb = cb)
    }

    /** A request whose successful answer is user info JSON, kept in the session's userInfo before [cb] runs. */
    private fun userInfoRequest(method: String, path: String, body: JSONObject? = null, view: View? = null, cb: (Int, String) -> Unit) =
        ApiService.request(method, path, body, view) { status, res ->
            if (status in 200..300) RKApplication.sessionManager!!.userInfo.applyResponse(res)
            // cb always runs, after the userInfo update when the status is in 200..300; view is
            // handed to ApiService along with the request.
            cb(status, res)
        }

    /**
     * Joins the pairs as key=value with &, encoding only the values as UTF-8 form data, so a space
     * becomes +; keys are used as given, and ("a" to "x y") gives a=x+y.
     */
    private fun queryOf(vararg params: Pair<String, String>): String =
        params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }

    // ---- account screens (coupons, bind mail, share, web pages)

    /** Binds [email] to the account with the code requestEmailCode(email, 0) mailed; 200 when bound. */
    fun bindEmail(activity: Activity, email: String, code: String, cb: (Int, String) -> Unit) {
        val body = JSONObject().put("email", email).put("code", code)
        // mParentView is passed only when the activity is an RKActivityBase; otherwise view is
        // null.
        userInfoRequest("POST", "/user/email/bind", body, (activity as? RKActivityBase)?.mParentView, cb)
    }

    /** The account's coupons: {cards: [time cards], rolls: [discount cards]}, used ones with a past "expired". */
    fun fetchCoupons(cb: (Int, String) -> Unit) {
        ApiService.request("GET", "/coupons", cb = cb)
    }

    /** Uses time card [couponId]: its time is added to the account's VIP time; answers user info JSON. */
    fun exchange(couponId: Long, cb: (Int, String) -> Unit) {
        // Goes through userInfoRequest, so the answered user info, with the longer VIP time, is
        // kept before cb runs.
        userInfoRequest("POST", "/coupons/exchange", JSONObject().put("id", couponId), cb = cb)
    }

    /** The invite data: {code, count: {signup, signup_everyday, max_everyday}, card: {unit, num, hours}, message}. */
    fun fetchShareInfo(activity: Activity, cb: (Int, String) -> Unit) {
        ApiService.request("GET", "/share/info", view = (activity as? RKActivityBase)?.mParentView, cb = cb)
    }

    /**
     * A page of the API server, fetched with the session (body = html). Its links to the server
     * are turned into [prefix] links, so that following them comes back here the same way.
     */
    fun fetchPage(url: String, prefix: String, cb: (Int, String) -> Unit) {
        // The request path is url without the API base, so a full server link becomes a path, and
        // a url without that base is sent as it is. In the answer every occurrence of newsPrefix
        // is replaced with prefix.
        ApiService.request("GET", url.removePrefix(ApiUrls.apiBase())) { status, html ->
            cb(status, html.replace(ApiUrls.newsPrefix(), prefix))
        }
    }

    /** Takes the account's state again after a purchase page closed (user info, as [refreshUserInfo]). */
    fun dispatchLogin(activity: Activity, cb: (Int, String) -> Unit) = refreshUserInfo(activity, cb)

    /** The Android API level, which the purchase page is told. */
    val sdkVersion: Int get() = Build.VERSION.SDK_INT

    // ---- nodes and the line check (node screens)

    /** The account's nodes with the tags and countries (type 0), or only those two (type 1, the region list); kept in the session. */
    fun fetchNodes(activity: Activity, type: Int = 0, cb: (Int, String) -> Unit) {
        // applyNodes runs only when the status is in 200..300 and the body parses to an object; cb
        // gets the raw body either way.
        ApiService.request("GET", "/nodes?type=$type") { code, body ->
            if (code in 200..300) ThreadUtils.parseJsonObject(body)?.let { RKApplication.sessionManager!!.applyNodes(it) }
            cb(code, body)
        }
    }

    /** The server's recommended nodes, kept as the session's recommendNodes. */
    fun fetchRecommendNodes(activity: Activity, cb: (Int, String) -> Unit) {
        ApiService.request("GET", "/nodes/recommend") { code, body ->
            val nodes = if (code in 200..300) ThreadUtils.parseJsonObject(body)?.optJSONArray("nodes") else null
            // The recommended list is cleared and refilled only when the answer has a nodes array;
            // any other answer leaves the previous list in place.
            if (nodes != null) RKApplication.sessionManager!!.recommendNodes.apply {
                clear()
                // getJSONObject throws for an element that is not an object, after the list was
                // already cleared.
                for (i in 0 until nodes.length()) add(nodes.getJSONObject(i))
            }
            cb(code, body)
        }
    }

    /** The address the API server sees this device at; empty when it cannot be had. */
    fun getClientIp(cb: (String) -> Unit) {
        // A failed status, an unparsable body and a missing ip key all give an empty string, so
        // the callback cannot tell them apart.
        ApiService.request("GET", "/client/ip") { code, body ->
            cb(if (code in 200..300) ThreadUtils.parseJsonObject(body)?.optString("ip") ?: "" else "")
        }
    }

    /** Asks the API server how it is: {status, online_nodes}. */
    fun checkServer(activity: Activity, cb: (Int, String) -> Unit) {
        ApiService.request("GET", "/server/check", cb = cb)
    }

    /** The permission check was opened once (Navigator.openPermissionCheck); the settings then stop offering it. */
    val isPermissionChecked: Boolean get() = AppPrefs.getBoolean("permission_checked")

    /** Sends the line-check report; [body] is its Base64 text as a quoted JSON string. */
    fun submitLineInspection(activity: Activity, body: String, cb: (Int, String) -> Unit) {
        // body is spliced into the JSON text without parsing, so it must already be a valid JSON
        // value (a quoted string); otherwise the JSONObject constructor throws.
        ApiService.request("POST", "/line/report", JSONObject("{\"report\":$body}"), cb = cb)
    }

    // ---- notices and app info

    /** The server's notices in its order; an empty list when they cannot be had. */
    fun fetchPlacards(cb: (ArrayList<Placard>) -> Unit) {
        ApiService.request("GET", "/placards") { code, body ->
            val list = ArrayList<Placard>()
            val items = if (code in 200..300) ThreadUtils.parseJsonObject(body)?.optJSONArray("placards") else null
            if (items != null) for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // id is read with getInt, so an item without an integer id throws; the other
                // fields default to empty strings.
                list.add(Placard(item.getInt("id"), item.optString("title"), item.optString("summary"), item.optString("placard_at")))
            }
            // cb always gets a list, empty on any failure, and never sees the status.
            cb(list)
        }
    }

    /** The signed-in account's id (empty when signed out). */
    val userId: String get() = RKApplication.sessionManager!!.accountId

    /**
     * Read from the package manager on every access; fetchLatestVersion sends it to the server.
     */
    val versionCode: Int get() = packageInfo().versionCode

    /**
     * PackageInfo.versionName can be null; an empty string is returned then.
     */
    val versionName: String get() = packageInfo().versionName ?: ""

    val deviceBrand: String get() = Build.BRAND

    /** The about screen's last lines: version and rights. */
    val footerText: String get() = RKApplication.instance!!.getString(R.string.about_footer, versionName)

    /**
     * Flags 0 asks for the basic package info of this app itself.
     */
    private fun packageInfo(): PackageInfo = RKApplication.instance!!.let { it.packageManager.getPackageInfo(it.packageName, 0) }

    // ---- main screen (RKMainActivity)

    private val statusListeners = ArrayList<Pair<Activity, (Int, String) -> Unit>>()

    /**
     * Checks the session. 200 answers the account's state, which the session keeps (with its user
     * info fields); errCode 3305-3306 means the session ended. The status listeners get the answer too.
     */
    fun verifySession(activity: Activity, cb: (Int, String) -> Unit) {
        // Only a 200 goes to applyAccountState; listeners and cb hear every answer.
        ApiService.request("GET", "/session") { code, body ->
            if (code == 200) RKApplication.sessionManager!!.applyAccountState(body)
            // Under the lock, listeners of destroyed activities are dropped and a copy of the
            // remaining callbacks is taken. The callbacks then run outside the lock, so one that
            // adds a listener neither blocks nor changes the list being walked.
            val listeners = synchronized(statusListeners) {
                statusListeners.removeAll { it.first.isDestroyed }
                statusListeners.map { it.second }
            }
            // Listeners hear the answer before cb, on the same thread as the request callback.
            listeners.forEach { it(code, body) }
            cb(code, body)
        }
    }

    /** [listener] gets every session check's answer while [activity] lives. */
    fun addStatusListener(activity: Activity, listener: (Int, String) -> Unit) {
        // Pairs are pruned only when verifySession runs, so a destroyed activity stays listed
        // until the next session check.
        synchronized(statusListeners) { statusListeners.add(activity to listener) }
    }

    /** Ends the session on the server; the caller then forgets the token. */
    fun logout(cb: (Int, String) -> Unit) {
        // The token is read from the session at call time, so logout has to run before the token
        // is cleared.
        ApiService.request("POST", "/user/logout", JSONObject().put("token", RKApplication.sessionManager!!.token), cb = cb)
    }

    /** A token for the purchase pages (body = the token); kept as had for the session's current session id. */
    fun requestWebToken(cb: (Int, String) -> Unit) {
        ApiService.request("POST", "/web/token") { code, body ->
            if (code in 200..300) RKApplication.sessionManager!!.let { it.latestSessionId = it.userInfo.sessionId }
            cb(code, body)
        }
    }

    /** The news ({id, title} items), kept in the session; [cb] tells whether they came. */
    fun fetchNews(activity: Activity, cb: (Boolean) -> Unit) {
        ApiService.request("GET", "/news") { code, body ->
            val news = if (code in 200..300) ThreadUtils.parseJsonObject(body)?.optJSONArray("news") else null
            // news is replaced only when the answer has a news array; after cb(false) the previous
            // news stays.
            if (news != null) RKApplication.sessionManager!!.news = news
            cb(news != null)
        }
    }

    /** Asks for the newest version (kept as the session's latestVersionCode); 404 when this version must be updated. */
    fun fetchLatestVersion(activity: Activity, cb: (Int, String) -> Unit) {
        // The current versionCode goes in the query. Only an exact 200 updates latestVersionCode,
        // and a missing key sets it to 0 (the optInt default).
        ApiService.request("GET", "/app/version?version_code=$versionCode") { code, body ->
            if (code == 200) ThreadUtils.parseJsonObject(body)?.let {
                RKApplication.sessionManager!!.latestVersionCode = it.optInt("latest_version_code")
            }
            cb(code, body)
        }
    }

    /** Reports what a connection used ([report]: ConnectionStats.report); the server takes its bytes off the account's flow. */
    fun reportConnection(report: Any?, cb: (Int, String) -> Unit) {
        // report is put as given; org.json drops the key when report is null.
        ApiService.request("POST", "/connection/report", JSONObject().put("report", report)) { code, body ->
            if (code in 200..300) {
                // ConnectionStats.clear runs only after a 200..300 answer, so it is not called
                // when the report fails.
                ConnectionStats.clear()
                RKApplication.sessionManager!!.userInfo.applyResponse(body)
            }
            cb(code, body)
        }
    }

    /** Reports a connection that never came up ([info]: the node tried); the session keeps it in nodeReport. */
    fun reportConnectFailure(info: JSONObject?, cb: (Int, String) -> Unit) {
        // time is epoch seconds, and a null info is sent as an empty object.
        val entry = JSONObject().put("time", System.currentTimeMillis() / 1000).put("info", info ?: JSONObject())
        // The entry is appended to nodeReport under a lock on that array, before the request and
        // whatever its outcome.
        synchronized(RKApplication.sessionManager!!.nodeReport) { RKApplication.sessionManager!!.nodeReport.put(entry) }
        ApiService.request("POST", "/connection/failure", entry, cb = cb)
    }

    /** The server turns the connection monitor on (ConnectionMonitor). */
    val isMonitorEnabled: Boolean get() = RKApplication.sessionManager!!.hasFeature("monitor")

    /** The server turns the invite page on in place of the share page. */
    val isAltShareEnabled: Boolean get() = RKApplication.sessionManager!!.hasFeature("alt_share")

    /** The account is a promoter: its phone is verified. */
    val isPromoter: Boolean get() = RKApplication.sessionManager!!.userInfo.isTelBound
}
