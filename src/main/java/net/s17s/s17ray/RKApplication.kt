/*
 * Keeps the app's process-wide state: the application object and session manager in its companion,
 * the VPN's running flag, its lazily built control and a count of started screens. onCreate must
 * run first, because it fills instance and sessionManager, which other code reads with !!. It then
 * registers the visibility callbacks and a receiver for package installs and removals, and
 * registers for push. handleSessionToggle reads isVpnRunning to choose between the session
 * manager's disconnect and a new start through coreContext, and it stores the start's result back
 * in the flag.
 */
package net.s17s.s17ray

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.content.Intent
import android.content.IntentFilter
import net.s17s.s17ray.receiver.PackageChangeReceiver
import com.aliyun.sls.android.sdk.LOGClient
import com.aliyun.sls.android.sdk.model.Log
import com.aliyun.sls.android.sdk.model.LogGroup
import com.aliyun.sls.android.sdk.request.PostLogRequest
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.data.SessionManager
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.data.ServerConfig
import net.s17s.s17ray.service.ACoreContext
import net.s17s.s17ray.utils.ThreadUtils

open class RKApplication : Application() {

    companion object {
        /**
         * Null until onCreate runs, so every !! read of it depends on the application having been
         * created.
         */
        var instance: RKApplication? = null
        var sessionManager: SessionManager? = null

        /** A domain the VPN keeps out of the tunnel, besides the API servers'; empty when there is none. */
        var extraDirectDomain: String = ""

        /** The app's MiPush credentials (placeholders: the published app's are not known here). */
        const val PUSH_APP_ID = "s17ray"
        const val PUSH_APP_KEY = "s17ray"

        /** After the runtime permissions MiPush asked for were granted (RKPermissionActivity): registers for push again. */
        fun onPermissionsGranted(activity: Activity) = com.xiaomi.mipush.sdk.MiPushClient.registerPush(activity, PUSH_APP_ID, PUSH_APP_KEY)
    }

    /** Tells the open app list screen that apps were installed or removed. */
    var installedReceiver: PackageChangeReceiver? = null
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        sessionManager = SessionManager(this)
        // Registered in Application.onCreate, before any activity can start, so the started-screen
        // count misses no onActivityStarted.
        registerActivityLifecycleCallbacks(visibility)
        installedReceiver = PackageChangeReceiver().also {
            // These broadcasts carry a package: URI, so the filter needs the "package" data
            // scheme; with actions but no scheme it would not match them.
            registerReceiver(it, IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply {
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            })
        }
        // Push: RKMiPushMessageReceiver gets the result, uploads the id and subscribes the topics.
        com.xiaomi.mipush.sdk.MiPushClient.registerPush(this, PUSH_APP_ID, PUSH_APP_KEY)
    }

    /**
     * Sends one Aliyun SLS log of the topic and source to the app's log store on the API server;
     * [fill] puts its contents. The upload runs on a worker thread.
     */
    fun sendLog(topic: String, source: String, fill: (Log) -> Unit) {
        // fill runs on the caller's thread before the group is built; only the upload is
        // asynchronous.
        val log = Log()
        fill(log)
        val group = LogGroup(topic, source)
        group.PutLog(log)
        // A new LOGClient is built on each call from the current apiBase, so a changed domain
        // setting applies to the next log.
        LOGClient(ApiUrls.apiBase()).asyncPostLog(PostLogRequest("s17ray", "app-log", group))
    }

    /** The WeChat app id of the last payment a purchase page started; kept as "wechat_app_id" in AppPrefs. */
    var weChatAppId: String
        get() = AppPrefs.getString("wechat_app_id") ?: ""
        set(value) = AppPrefs.putString("wechat_app_id", value)

    /** The lite home ("free version") is on; kept as "ui_flag" in AppPrefs. */
    val isUiFlag: Boolean get() = AppPrefs.getBoolean("ui_flag")

    /** The VPN as the app last asked for it: set when a start was sent, cleared on disconnect or a failed start. */
    var isVpnRunning = false

    /** The VPN control; its first use starts and binds ACoreService. */
    val coreContext: ACoreContext by lazy { ACoreContext(this).also { it.registerReceivers() } }

    /** The API servers and domains the VPN keeps out of the tunnel. */
    var serverConfig = ServerConfig(emptyList(), emptyList())

    /**
     * Disconnects when the VPN runs, else connects to the main screen's node (AppPrefs.panelConfig);
     * from the notification's action and the shortcut. The state comes back to coreContext's listener.
     */
    fun handleSessionToggle() {
        // The choice rests on the flag alone, not on asking the service.
        if (isVpnRunning) {
            sessionManager!!.disconnect()
        } else {
            // startVpn's Boolean becomes the flag, so a start that fails at once leaves it false;
            // a null result from parsing panelConfig is passed on as it is.
            isVpnRunning = coreContext.startVpn(ThreadUtils.parseJsonObject(AppPrefs.panelConfig))
        }
    }

    // ---- main screen (RKMainActivity)

    /** A connection the main screen asked for is on its way. */
    @Volatile
    var mainPending = false

    /** The VPN service is being started for a connection. */
    @Volatile
    var isServiceStarting = false

    /** The VPN runs: the main screen then takes a tap on its button as a stop, without the plan check. */
    val isAppReady: Boolean get() = isVpnRunning

    /**
     * onActivityStarted raises it and onActivityStopped lowers it. With several screens it reaches
     * 0 only after the last one stops: A started, B started and A stopped leaves 1.
     */
    private var startedActivities = 0

    /** None of the app's screens is on view. */
    val isInBackground: Boolean get() = startedActivities == 0

    /**
     * Only the started and stopped callbacks do any work; the others are there because the
     * interface requires them.
     */
    private val visibility = object : ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
