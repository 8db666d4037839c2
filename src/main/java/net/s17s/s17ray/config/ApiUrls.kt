package net.s17s.s17ray.config

import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.AppPrefs

/** Addresses of the app's API server; the domain is a setting ("api_domain"). */
object ApiUrls {

    /**
     * When the setting is absent, this needs RKApplication.instance to be set already.
     */
    fun getDomain(): String = AppPrefs.getString("api_domain") ?: RKApplication.instance!!.getString(R.string.default_api_domain)

    fun setDomain(domain: String) = AppPrefs.putString("api_domain", domain)

    /**
     * The scheme is always http; the stored domain has no scheme and may carry a port.
     */
    fun apiBase(): String = "http://" + getDomain()

    /** The API server's address: the domain setting without its port (an IP address, as in the default). */
    val IP: String get() = getDomain().substringBefore(':')

    /** The product's site, on the server's domain. */
    val officialSite: String get() = apiBase() + "/"

    val privacyPolicyUrl: String get() = apiBase() + "/privacy"

    val termsOfServiceUrl: String get() = apiBase() + "/terms"

    /** The page of one notice; format arguments: notice id, user id, app version code. */
    val placardUrl: String get() = apiBase() + "/placard?id=%d&uid=%s&version=%d"

    // ---- in-app web pages (RKWebActivity), share and desktop links

    /** Links in pages that start with this are fetched by the app (with the session) and shown. */
    fun webPrefix(): String = "s17app://"

    /** Where webPrefix links and news pages are; the news format follows it. */
    fun newsPrefix(): String = apiBase() + "/"

    /** Format arguments: news id, device id, app version code, a random number (defeats caches). */
    fun newsUrlFormat(): String = "web/news?id=%d&device=%s&version=%d&r=%f"

    /** Format argument: "ch" or "en". */
    fun langUrlFormat(): String = apiBase() + "/web/about?lang=%s"

    /**
     * Like the other web pages, this is rebuilt from the current domain on each call.
     */
    fun versionUrl(): String = apiBase() + "/web/version"

    fun feedbackUrl(): String = apiBase() + "/web/feedback"

    fun helpUrl(): String = apiBase() + "/web/help"

    /** The purchase page; format arguments: user id, token, SDK version, session id. */
    fun urlFormat(): String = apiBase() + "/web/purchase?uid=%s&token=%s&sdk=%s&session=%s"

    /** The purchase page with the user's name first; then as urlFormat. */
    fun urlFormatFull(): String = apiBase() + "/web/purchase?name=%s&uid=%s&token=%s&sdk=%s&session=%s"

    /** The purchase page for plan package [packageId] with discount card [couponId] applied; the session's user id and token. */
    fun couponUrl(couponId: Long, packageId: Int, userId: String, token: String): String =
        apiBase() + "/web/purchase?uid=$userId&token=$token&coupon=$couponId&package=$packageId"

    /** Pages then count the visit as tracked ("&e=t"); on while the app's analytics run. */
    fun isTracking(): Boolean = true

    /**
     * Returns the stored domain as it is, port included and with no scheme.
     */
    fun getShareHost(): String = getDomain()

    fun getRulesUrl(): String = apiBase() + "/web/share-rules"

    /**
     * A domain of host:8080 gives host:8080/desktop; no scheme is added.
     */
    fun getDesktopClientHost(): String = getDomain() + "/desktop"
}
