/*
 * Reads and writes the app's own settings in the private "app" SharedPreferences, fetched from the
 * application on each access. Every setter uses apply(), so a write reaches memory at once and
 * disk in the background. Getters fall back to a default chosen per key, such as true for the
 * once-only first-run, guide and app-list flags. The token property instead forwards to
 * SessionManager and marks the session signed out when it is set empty.
 */
package net.s17s.s17ray.data

import android.content.Context
import android.content.SharedPreferences
import net.s17s.s17ray.RKApplication

/** The app's settings, kept in the "app" preferences. */
object AppPrefs {

    /**
     * A getter, not a stored field: each use asks the application for the preferences, so
     * RKApplication.instance must be set before the first use.
     */
    private val prefs: SharedPreferences
        get() = RKApplication.instance!!.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * A null value removes the key (Editor.putString with null), which NodeManager.restore relies
     * on to drop a kept node.
     */
    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    /** The transport chosen in RKProtocol3xActivity: "b" (the default), "f", "g" or "ts". */
    var protocol: String
        get() = prefs.getString("protocol", "b")!!
        set(value) = prefs.edit().putString("protocol", value).apply()

    /** "ROUTING_GLOBLA" (the default) or "ROUTING_CHINA", chosen in RKRoute3xActivity. */
    var routingMode: String
        get() = prefs.getString("routing_mode", "ROUTING_GLOBLA")!!
        set(value) = prefs.edit().putString("routing_mode", value).apply()

    /** The JSON of the node the main screen connects to (server, port, domain, host …); empty when none. */
    var panelConfig: String
        get() = prefs.getString("panel_config", "")!!
        set(value) = prefs.edit().putString("panel_config", value).apply()

    /** The account's plan level last seen (RKCouponActivity keeps it); 0 for a free account. */
    var userLevel: Int
        get() = prefs.getInt("user_level", 0)
        set(value) = prefs.edit().putInt("user_level", value).apply()

    /** The prompt after the purchase page (RKWebActivity 21006) was shown; it is shown once. */
    fun isPromptShown(): Boolean = prefs.getBoolean("purchase_prompt_shown", false)

    /**
     * Once set, isPromptShown stays true; nothing in this object sets it back.
     */
    fun markPromptShown() {
        prefs.edit().putBoolean("purchase_prompt_shown", true).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /** The app list builds its default choice from the keyword list on its next load (true until its first). */
    var needsAppListRefresh: Boolean
        get() = prefs.getBoolean("app_list_refresh", true)
        set(value) = prefs.edit().putBoolean("app_list_refresh", value).apply()

    // ---- main screen (RKMainActivity)

    /** The session token (SessionManager.token); setting it empty signs out. */
    var token: String
        get() = RKApplication.sessionManager!!.token
        set(value) {
            // The token is written first; an empty value then also turns isLoggedIn off, and a
            // non-empty one leaves isLoggedIn as it was.
            RKApplication.sessionManager!!.token = value
            if (value.isEmpty()) RKApplication.sessionManager!!.isLoggedIn = false
        }

    /** The coupon count (SessionManager.userCardVersion) last seen; the drawer's dot shows while new ones exist. */
    var readCardVersion: Int
        get() = prefs.getInt("read_card_version", 0)
        set(value) = prefs.edit().putInt("read_card_version", value).apply()

    /** Until markFirstRunDone(): the app has not finished its first run (the first-run hint is due). */
    val isFirstRun: Boolean get() = prefs.getBoolean("first_run", true)

    /** Marks the first run done. */
    fun markFirstRunDone() {
        // After this, isFirstRun reads false for good, since the default true applies only while
        // the key is absent.
        prefs.edit().putBoolean("first_run", false).apply()
    }

    /** The guide (RKViewPager) is still to be shown: true until the app's first start opened it. */
    var isGuidePending: Boolean
        get() = prefs.getBoolean("guide_pending", true)
        set(value) = prefs.edit().putBoolean("guide_pending", value).apply()

    /** The new-user report is still to be sent (once per install). */
    fun hasPendingReport(): Boolean = !prefs.getBoolean("new_user_reported", false)

    /**
     * Turns hasPendingReport false for good.
     */
    fun markReportSent() {
        prefs.edit().putBoolean("new_user_reported", true).apply()
    }

    /** The "what is a proxy" tip is still to be shown (once per install). */
    fun isProxyTipPending(): Boolean = !prefs.getBoolean("proxy_tip_shown", false)

    /**
     * Turns isProxyTipPending false for good.
     */
    fun markProxyTipShown() {
        prefs.edit().putBoolean("proxy_tip_shown", true).apply()
    }

    /** Keeps when the VPN last came up ("last_connected", ms). */
    fun onConnected() {
        // Stored as epoch milliseconds from System.currentTimeMillis.
        prefs.edit().putLong("last_connected", System.currentTimeMillis()).apply()
    }
}
