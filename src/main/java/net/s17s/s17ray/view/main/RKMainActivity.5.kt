package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Handler
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.data.ConnectionMonitor
import net.s17s.s17ray.data.Navigator
import net.s17s.s17ray.data.VpnManager
import net.s17s.s17ray.guide.GuideBuilder
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.LayoutState
import net.s17s.s17ray.utils.MainThread
import net.s17s.s17ray.utils.PermissionHelper
import net.s17s.s17ray.validation.Analytics
import net.s17s.s17ray.validation.AnalyticsEvent
import net.s17s.s17ray.validation.StatReporter
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.secondary.DrawerMenu
import net.s17s.s17ray.view.secondary.PanelManager
import net.s17s.s17ray.view.secondary.SecondaryPanel
import org.json.JSONException
import org.json.JSONObject
import java.util.TimerTask

/**
 * 主界面
 */
class RKMainActivity : RKActivityBase() {

    private var checkPending = false
    private var startPending = false
    private var reconnectPending = false
    private var panelManager: PanelManager? = null
    private var connectionMonitor: ConnectionMonitor? = null

    /**
     * 当前的连接任务
     */
    private var connectTask: LayoutState? = null

    /**
     * 是否正在连接中
     */
    private var connectInProgress = false
    private var hasConnected = false

    /**
     * 是否正在关闭连接
     */
    private var stopping = false
    private var retryCount = 0
    private var connectStartTime = 0L
    private var updateTask: TimerTask? = null
    private var viewsReady = false
    private var isGuideBlocked = false
    private var guideHelper: GuideBuilder? = null
    private var secondaryPanel: SecondaryPanel? = null

    /**
     * 连接/中止 按钮.
     */
    private var btnConnect: Button? = null
    private var isDataLoaded = false
    private var connectedFlag = false
    private var configJson: JSONObject? = null
    private var drawerLayout: DrawerLayout? = null
    private var selectedRegionKey = 0
    private var settingsButton: ImageButton? = null
    private var isCancel = false
    private var connectAnimator: ValueAnimator? = null
    private var statusImage: ImageView? = null
    private var statusText: TextView? = null
    private var autoReconnect = false
    private var requestTime = 0L
    private lateinit var drawerCreater: DrawerMenu
    private val stateConnected: Int
    private val stateIdle: Int
    private val handler: Handler
    private var connectState = 0

    /**
     * 上次点击连接按钮的时间
     */
    private var lastToggleTime = 0L
    private var currentNode: String? = null
    private var pendingState = 0
    private var onStartCallback: (() -> Unit)? = null

    /**
     * The rating dialog is shown only when a rate config exists and "uid_rate" is absent or empty.
     * A null config shows nothing.
     */
    private fun checkUserRate() {
        val rateConfig = RKApplication.appSession!!.getRateConfig()
        if (rateConfig != null) {
            if (rateConfig.has("uid_rate")) {
                val userRateId = rateConfig.getString("uid_rate")
                if (userRateId.length > 0) {
                    return
                }
            }
            showRateDialog()
        }
    }

    @Throws(JSONException::class)
    private fun restartConnection() {
        // While a stop is running, reconnect() is used instead of starting another disconnect.
        if (stopping) {
            reconnect()
            return
        }
        Analytics.logConnect()
        disconnectVpn(true)
        scheduleResultRefresh()
    }

    /**
     * Returns every connection flag to idle, sets the retry count to 0 and marks the service
     * inactive on the application.
     */
    private fun resetState() {
        hasConnected = false
        connectInProgress = false
        RKApplication.application!!.setServiceActive(false)
        autoReconnect = false
        reconnectPending = false
        checkPending = false
        connectTask = null
        stopping = false
        retryCount = 0
    }

    /**
     * 连接成功时关闭左侧面板(引导显示时除外)
     */
    private fun closeDrawerIfOpen() {
        // Drawers close only while connected and when no guide is showing.
        if (connectState == stateConnected) {
            val layout = drawerLayout
            if (layout != null && guideHelper == null) {
                layout.closeDrawers()
            }
        }
    }

    private fun updateStatusPanel(json: JSONObject) {
        // The UI event is posted before configJson is assigned; the config is also kept in
        // preferences as a string.
        EventTracker.post(EventType.UPDATE_UI_PANEL)
        configJson = json
        AppPrefs.setPanelConfig(json.toString())
    }

    /**
     * 断开后切换到同一国家/线路下的下一个节点, 再重新连接
     */
    private fun switchToNextNode() {
        if (connectInProgress) {
            return
        }
        showNoNodeDialog {
            disconnectVpn()
            if (RKApplication.appSession!!.getNodeSelection() != null) {
                val countryCode = if (RKApplication.appSession!!.getCountry() == null) {
                    "all"
                } else {
                    RKApplication.appSession!!.getCountry()!!.getCode()
                }
                val tagName = if (RKApplication.appSession!!.getTag() == null) {
                    "auto"
                } else {
                    RKApplication.appSession!!.getTag()!!.getName()
                }
                // The index only advances when the stored selection matches the current country
                // and tag, with a null country counted as "all" and a null tag as "auto".
                // Otherwise the selection is left as it is.
                if (RKApplication.appSession!!.getNodeSelection()!!.getCountryCode() == countryCode &&
                    RKApplication.appSession!!.getNodeSelection()!!.getTagName() == tagName) {
                    val selection = RKApplication.appSession!!.getNodeSelection()!!
                    selection.setIndex(selection.getIndex() + 1)
                    // The index wraps around. With 3 nodes, index 2 becomes 3, which is then reset
                    // to 0.
                    if (RKApplication.appSession!!.getNodeSelection()!!.getIndex() >=
                        RKApplication.appSession!!.getNodeSelection()!!.getNodes().size) {
                        RKApplication.appSession!!.getNodeSelection()!!.setIndex(0)
                    }
                }
            }
            // Reconnect runs 200 ms after the disconnect request, not in the same step.
            handler.postDelayed({
                connectIfReady()
            }, 200L)
        }
    }

    /**
     * Returns whether a config was found. On null the panel is left unchanged.
     */
    private fun syncPanelFrom(key: String): Boolean {
        val result = RKApplication.appSession!!.findNodeConfig(key)
        if (result != null) {
            updateStatusPanel(result)
            return true
        }
        return false
    }

    private fun loadServerIfChanged() {
        val sessionId = RKApplication.appSession!!.getUserInfo().getSessionId()
        // A web token is requested only when the session id differs from the latest one; otherwise
        // the account page opens directly.
        if (sessionId != RKApplication.appSession!!.getLatestSessionId()) {

            showLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View)

            ApiClient.requestWebToken { code, s ->
                cancelLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout))
                // Codes from 200 to 300 inclusive count as success. Code 0 shows a fixed message,
                // and other failures show the returned text.
                if (200 > code || 300 < code) {

                    if (code == 0) {

                        showSnackbarRes(2131624507)
                    } else {
                        showErrMsg(s)
                    }
                } else {
                    RKApplication.appSession?.getUserInfo()?.setWebToken(s)

                    Navigator.openAccountPage(this)
                }
            }
        } else {

            Navigator.openAccountPage(this@RKMainActivity)
        }
    }

    private fun openAbout() {
        Analytics.logAbout()

        StatReporter.report(AnalyticsEvent.MODULE_ABOUTUS)

        Navigator.openAbout(this@RKMainActivity)
    }

    private fun requireLogin() {
        showProxyDialog {

            // Pay mode 1 goes to native purchase and skips the web token request.
            if (RKApplication.appSession!!.getPayMode() == 1) {
                Navigator.openNativePurchase(this@RKMainActivity)

                return@showProxyDialog
            }

            showLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View)

            ApiClient.requestWebToken { code, s ->
                cancelLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout))
                if (200 > code || 300 < code) {

                    if (code == 0) {

                        showSnackbarRes(2131624507)
                    } else {
                        showErrMsg(s)
                    }
                } else {
                    RKApplication.appSession?.getUserInfo()?.setWebToken(s)

                    Navigator.openWebPurchase(this)
                }
            }
        }
    }

    /**
     * 首次进入时显示主界面引导, 引导结束(或无需引导)后执行 onFinish
     */
    private fun showGuideOnce(onFinish: () -> Unit) {
        // The guide shows only while the "main-guide" flag is unset. isGuideBlocked stops a second
        // guide from being scheduled during the 800 ms delay.
        if (!AppPrefs.getBoolean("main-guide") && !isGuideBlocked) {
            // If the app is not ready, onFinish runs at once with no guide.
            if (RKApplication.application!!.isAppReady()) {
                isGuideBlocked = true
                uiHandler.postDelayed({
                    // The activity may finish during the delay.
                    if (isFinishing) {
                        return@postDelayed
                    }
                    val guide = GuideBuilder(this)
                    guide.addStep(settingsButton as View) { }
                    guide.addStep(findViewById(R.id.current_region_frame)) { }
                    guide.addStep(menuButton as View) { }
                    guide.setOnFinish {

                        isGuideBlocked = false
                        onFinish()

                        ApiClient.refreshUserInfo(this) { _, _ -> }
                    }
                    guide.show()
                }, 800L)
                return
            }
        }
        onFinish()
    }

    private fun restartApp() {
        // A failure to stop the monitor is ignored so the relaunch still happens.
        try {
            connectionMonitor?.stop()
        } catch (e: Exception) {
        }
        if (AppPrefs.hasPendingReport()) {
            // The new-user report is sent only when a report is pending and the user is new.
            if (RKApplication.appSession!!.isNewUser()) {
                AppPrefs.setPendingReport()
                Analytics.reportNewUser()
            }
        }
        Navigator.relaunch(this)
    }

    private fun showVersionUpdateDialog() {
        EventTracker.post(EventType.APP_VERSION_UPDATE)
        // The dialog appears 300 ms later on the main thread.
        handler.postDelayed({
            MainThread.post {

                val builder = AppDialog.Builder(this@RKMainActivity)
                builder.setTitle(2131624535)
                builder.setPositiveButton(2131624540, DialogInterface.OnClickListener { _, _ -> PermissionHelper.openAppStore(this@RKMainActivity) })

                builder.setMessage(2131624539)
                builder.setCancelable(true)
                builder.create().show()
            }
        }, 300L)
    }

    private fun toggleService() {
        // The plan check runs only when the app is not ready and not connected. Node type 1 needs
        // plan "b" or "ts", and node type 2 needs "f" or "g". Any other type passes, and a missing
        // "node_type" skips the check.
        if (!RKApplication.application!!.isAppReady() && !connectedFlag) {
            // With no node status, the tap does nothing at all.
            val nodeStatus = getNodeStatus() ?: return
            if (nodeStatus.has("node_type")) {
                val nodeType = nodeStatus.getInt("node_type")
                var allowed = false
                if (nodeType == 1) {
                    if (RKApplication.appSession!!.getPlanType() == "b") {
                        allowed = true
                    } else if (RKApplication.appSession!!.getPlanType() == "ts") {
                        allowed = true
                    }
                } else if (nodeType == 2) {
                    if (RKApplication.appSession!!.getPlanType() == "f") {
                        allowed = true
                    } else if (RKApplication.appSession!!.getPlanType() == "g") {
                        allowed = true
                    }
                }

                if (!allowed) {
                    val builder = AppDialog.Builder(this)

                    builder.setMessage(2131624094)
                    builder.setPositiveButton(2131624441, DialogInterface.OnClickListener { _, _ -> Navigator.openPlans(this@RKMainActivity) })

                    builder.create().show()
                    return
                }
            }

        }

        // Taps are ignored while a stop is in progress.
        if (stopping) return

        // 判断点击频率
        if (System.currentTimeMillis() - lastToggleTime < 1000) return
        // The time is recorded only for taps that pass. Taps at 0, 600 and 1200 ms: 600 is
        // dropped, and 1200 is accepted because it is 1200 ms after the tap at 0.
        lastToggleTime = System.currentTimeMillis()

        // 正在连接状态 -> 关闭连接
        if (connectInProgress) {
            showLoadingText(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View, getString(R.string.stopping))
            // The stopping text is hidden after 5000 ms whether or not the stop has finished.
            uiHandler.postDelayed({
                cancelLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout))
            }, 5000L)

            VpnManager.stop()

            // Once set, further toggles return early, and restartConnection calls reconnect
            // instead of disconnecting again.
            stopping = true

            connectTask?.cancel()

            return
        }

        if (connectedFlag) {

            // Set before disconnecting; resetState clears it.
            checkPending = true
            disconnectVpn()

        } else {

            showNoNodeDialog {

                startPending = true

                // If the service is already starting, only startPending is set and no new connect
                // is issued here.
                if (!RKApplication.application!!.isServiceStarting()) {
                    connectIfReady()
                }
            }

        }
    }

}
