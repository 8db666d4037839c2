/*
 * Runs the main screen: a full home (ui_home) or a lite home (ui_home_lite), picked by
 * RKApplication.instance.isUiFlag, next to a left drawer that holds the account block and a menu
 * list. A connect goes through connectIfReady, which asks NodeConfigStore (lite) or NodeApi (full)
 * for the node. It then runs fetchConfig and the VPN permission request, and the 27004 result
 * starts the VPN. Each state the core listener reports passes through updateConnectionState and
 * onCoreState to setConnectState, and the active home's handler animates the icon and queues the
 * status text. Shared flags (connectInProgress, connectedFlag, stopping, busy, closing, active)
 * track the attempt, and the companion object gives lambdas access to private state.
 */
package net.s17s.s17ray.view.main

import android.Manifest
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.ViewDragHelper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_main.*
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.analytics.AnalyticsEvent
import net.s17s.s17ray.common.json.JsonKeys
import net.s17s.s17ray.core.ConnectionMonitor
import net.s17s.s17ray.core.ConnectionStats
import net.s17s.s17ray.core.ConnectionStatus
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.core.NodeApi
import net.s17s.s17ray.core.NodeConfigStore
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.data.NewsItem
import net.s17s.s17ray.data.NodeManager
import net.s17s.s17ray.data.Placard
import net.s17s.s17ray.guide.ArrowDirection
import net.s17s.s17ray.guide.GuideBuilder
import net.s17s.s17ray.guide.GuideGravity
import net.s17s.s17ray.guide.HoldType
import net.s17s.s17ray.guide.HomeGuide
import net.s17s.s17ray.guide.RKGuideView
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.manager.ActivityResultDelegate
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.AppDialog.AlertDialogBuilder
import net.s17s.s17ray.utils.DensityUtils
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.LayoutState
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.utils.PermissionHelper
import net.s17s.s17ray.utils.RKLogSceneUtils
import net.s17s.s17ray.utils.TextTicker
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.animation.RKMainScaleAnimation
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.component.RKVerticalScrollTextView
import net.s17s.s17ray.view.secondary.DrawerItemList
import net.s17s.s17ray.view.secondary.DrawerMenu
import net.s17s.s17ray.view.secondary.PanelManager
import net.s17s.s17ray.view.secondary.SecondaryPanel
import net.s17s.s17ray.view.secondary.StatusPopup
import org.json.JSONException
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * 主界面
 */
class RKMainActivity : RKActivityBase() {

    /**
     * Passes the currently active network to the callback whenever the receiver fires.
     */
    class RKNetworkChangeReceiver(private val callback: (NetworkInfo?) -> Unit) : BroadcastReceiver() {
        /**
         * Reads the active network when the broadcast arrives, not from the intent's extras.
         * activeNetworkInfo is null when no network is active, and that null is passed to the
         * callback unchanged.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = manager.activeNetworkInfo
            callback(info)
        }
    }

    private var isPaused: Boolean = false
    private var lockView: ImageView? = null
    /**
     * Set while startSmartConnect's LayoutState check runs and cleared by that check's end
     * callback. While it is true, refreshUi returns at once (through checkBusy) and connectIfReady
     * turns down every request that lacks onlyInit.
     */
    private var busy: Boolean = false
    private var badgeText: TextView? = null
    private var appVersionChecked: Boolean = false
    /**
     * Set by beginUiSwitch once a switch between the lite and full home was accepted. The next
     * showSwitchUiTips call made while idle clears it and relaunches after 500 ms without showing
     * the dialog again.
     */
    private var uiSwitchPending = false
    /**
     * Created on first use by showPlacards, reused afterwards, and dismissed in onDestroy.
     */
    private var placardPanel: PanelManager? = null
    private var monitor: ConnectionMonitor? = null
    /**
     * 当前的连接任务
     */
    private var connectTask: LayoutState? = null
    /**
     * Makes scheduleInitialLoad act only on its first call for this activity.
     */
    private var isRetryPending: Boolean = false
    /**
     * Set when connectIfReady starts a user request and cleared by that request's callback. A
     * later call also clears it once more than 5000 ms have passed since lastActivityTime, so an
     * answer that never comes does not block connects for the rest of the session.
     */
    private var closing: Boolean = false
    private var running: Boolean = false
    private var position = 0
    /**
     * The status-panel refresh that scheduleStatusRefresh has queued, kept so that the next call
     * can remove it before queuing its own.
     */
    private var refreshRunnable: Runnable? = null
    /**
     * The status-text update queued by scheduleStatusUpdate. A newer call removes it from handler,
     * so only the latest state's text is drawn.
     */
    private var pendingAction: Runnable? = null
    private var endTime = 0L
    /** The live timer's task, cancelled when this screen is destroyed. */
    private var liveTask: TimerTask? = null
    private var networkReceiver: RKNetworkChangeReceiver? = null
    private var busy2: Boolean = false
    private var running2: Boolean = false
    private var guideHelper: GuideBuilder? = null
    private var secondaryPanel: SecondaryPanel? = null
    private var actionButton: Button? = null
    private var isUpdatingNode: Boolean = false
    private var isInitialized: Boolean = false
    private val currentNodeInfo: JSONObject? get() = configJson
    private var disconnectButton: Button? = null
    private var timeView: TextView? = null
    private var regionButton: ImageButton? = null
    private var faqButton: ImageButton? = null
    private var exitIcon: ImageView? = null
    private var menuButton2: ImageButton? = null
    private var connectButton: Button? = null
    private var drawerLayout: DrawerLayout? = null
    private var topLayout: RelativeLayout? = null
    private var contentLayout: LinearLayout? = null
    private var drawerItemHost: LinearLayout? = null
    private var connButton: ImageButton? = null
    private var min: Int = 0
    private var homeContainer: RelativeLayout? = null
    private var userRedPoint: View? = null
    private var inflater: LayoutInflater? = null
    private var userIconButton: ImageButton? = null
    private var newsText: TextView? = null
    /**
     * Written and read through setLoadingPending and getLoadingPending. initializeAppState sets it
     * to true. Until then, scheduleInitialLoad's background thread keeps polling and
     * connectIfReady turns down every call without onlyInit.
     */
    private var autoConnectEnabled = false
    private var nodeCountText: TextView? = null
    private var homeLayout: RelativeLayout? = null
    private var animator: ValueAnimator? = null
    private var countryFlag: ImageView? = null
    private var fadeAnimation: AlphaAnimation? = null
    private var statusText: TextView? = null
    private var badgeImage: ImageView? = null
    /**
     * 是否正在连接中
     */
    private var connectInProgress = false
    private var contentLayout2: LinearLayout? = null
    private var startTime = 0L
    private var regionText: TextView? = null
    private lateinit var drawerMenu: DrawerMenu
    private var transportButton: Button? = null
    private var activityPanel: RKActivityPanel? = null

    /**
     * drawerState holds one of these two values. The drawer listener writes it, and onKeyDown
     * compares against it to decide whether back closes the drawers.
     */
    private val drawerOpenState = 1
    private val drawerClosedState = 2
    private val nodeKey = "H"
    private var drawerState: Int = drawerClosedState
    private var focusHandled: Boolean = true
    private var lastClickTime3 = System.currentTimeMillis()
    /**
     * Cleared in onDestroy. The news ticker's background loop checks it before each item, so the
     * loop ends within one 5000 ms sleep after the screen is destroyed.
     */
    private var alive: Boolean = true
    /**
     * The text given to scheduleStatusUpdate. For states 1 and 2 a non-empty value replaces the
     * placeholder strings; null and empty text both lead to the placeholder.
     */
    private var statusMessage: String? = ""
    /**
     * The ConnectivityManager type of the last network the receiver saw, or -1 when there was
     * none. -2 means no broadcast has arrived yet, and in that case the receiver skips its
     * compare.
     */
    private var networkType: Int = -2

    /**
     * Set when the user switches homes while connected. The state-4 status text then calls
     * showSwitchUiTips again, and once connectedFlag is false, uiSwitchPending lets that call
     * relaunch without a second dialog.
     */
    private var stopRequested = false
    /**
     * Set when the node request answers -1004, together with the system-time alert.
     */
    private var systemTimeError = false

    /** Set from the VPN listener's second argument; the protocol and route screens read it. */
    var skipNodeCheck = false

    /** [getNodeStatus] as a property, for the node list screen. */
    @get:JvmName("nodeStatusValue")
    val nodeStatus: JSONObject? get() = getNodeStatus()

    // Only one main activity is kept: the previous one is finished and this one is registered.
    init {
        RKApplication.sessionManager!!.mainActivity?.finish()
        RKApplication.sessionManager!!.mainActivity = this
    }

    /**
     * Redraws the drawer's account block. setupDrawer assigns it, and refreshAccountView,
     * onMemberActivated and refreshSessionState call it.
     */
    private var onDataLoaded: () -> Unit = {}
    private var onLeftDrawerReset: () -> Unit = {}
    /**
     * Runs on each drawer open through getOnSuccessCallback. It reads the two properties when it
     * runs, not when it is built, so it calls the lambdas that setupDrawer assigns after this
     * field was initialized.
     */
    private var pendingCallback: () -> Unit = { onDataLoaded(); onLeftDrawerReset() }
    /**
     * Redraws the title, the trial banner and the drawer from the session. bindClickListeners
     * assigns it, and onResume, loadNodeInfo and onSessionVerified call it.
     */
    private var onDismissCallback: () -> Unit = {}
    /**
     * The full home's handler for connection states. setupHome assigns it, and setConnectState
     * calls it when isUiFlag is false.
     */
    private var onItemSelected: (Int) -> Unit = {}

    /**
     * Animates the view from its current alpha (0.2 when the view is null) to 1 over 300 ms.
     * cancelAnimations runs first, so the endless pulse started by startAlphaAnimation stops
     * before the fade begins. The lite scale animation is also set fully visible.
     */
    private fun fadeInView(view: View?) {
        cancelAnimations(view)
        val animator = ValueAnimator.ofFloat(view?.alpha ?: .2f, 1f)
        animator.addUpdateListener {
            view?.alpha = it.animatedValue as Float
        }
        animator.duration = 300
        animator.start()
        val lite = findViewById<RKMainScaleAnimation>(R.id.home_btn_conn_animation_lite)
        lite?.setFullyVisible(true)
    }

    /**
     * Acts only when ApiClient.isMonitorEnabled is true. The listener shows a loading overlay on
     * rk_parent_layout while a check runs and removes it whatever the outcome. On success it also
     * calls recheckSession, which verifies the session again without error dialogs.
     */
    private fun setupConnectionMonitor() {
        if (ApiClient.isMonitorEnabled) {
            monitor = ConnectionMonitor(this, handler)
            monitor?.start()
            monitor?.setListener(object : ConnectionMonitor.Listener {
                override fun onStart() {
                    val layout: RelativeLayout? = findViewById(R.id.rk_parent_layout)
                    LoadingHelper.showLoading(layout as View)
                }

                override fun onSuccess() {
                    val layout: RelativeLayout? = findViewById(R.id.rk_parent_layout)
                    LoadingHelper.hideLoading(layout as View)
                    showToast(R.string.lit_monitor_ok)
                    recheckSession()
                }

                override fun onFailure() {
                    val layout: RelativeLayout? = findViewById(R.id.rk_parent_layout)
                    LoadingHelper.hideLoading(layout as View)
                    showToast(R.string.lit_monitor_failed)
                }
            })
        }
    }

    /**
     * Fills the activity panel's first four description views 500 ms after the last call: the
     * node-name line, the transport, the routing mode and a localized node description. A panel
     * with fewer than four description views is left unchanged.
     */
    private fun scheduleStatusRefresh() {
        // Drop a refresh that is still pending before posting a new one.
        refreshRunnable?.let { handler.removeCallbacks(it) }
        refreshRunnable = Runnable {
            run {
                val descList = activityPanel?.descViewList
                if (descList != null && descList.size >= 4) {
                    (descList[0] as TextView).text = if (RKApplication.sessionManager!!.sessionType == 1) {
                        // With sessionType 1 the first line is the smart-connect label. The node
                        // name follows on a new line unless connectionState is 4, so a connecting
                        // session shows the label and the name, while a stopped one shows only the
                        // label. Without node status, nodeNameOf supplies the name.
                        getString(R.string.lit_smart_connect) +
                            if (connectionState == 4) "" else "\n" + (getNodeStatus()?.getString("name") ?: nodeNameOf())
                    } else {
                        (getNodeStatus()?.getString("name") ?: nodeNameOf())
                    }
                    (descList[1] as TextView).text = when (RKApplication.sessionManager!!.protocol) {
                        "b" -> getString(R.string.lit_transport_b)
                        "g" -> getString(R.string.lit_transport_g)
                        "ts" -> getString(R.string.lit_transport_ts)
                        else -> getString(R.string.lit_transport_other)
                    }
                    (descList[2] as TextView).text = if (RKApplication.sessionManager!!.routingMode == "ROUTING_GLOBLA") {
                        // Only the exact value "ROUTING_GLOBLA" shows the global label. Any other
                        // value, null included, shows the smart one.
                        getString(R.string.lit_routing_global)
                    } else {
                        getString(R.string.lit_routing_smart)
                    }

                    (descList[3] as TextView).text = run {
                        // nodeDesc is kept only when ApiClient.getLanguage answers "zh". For any
                        // other language it is emptied, so the fourth line stays blank.
                        var desc = RKApplication.sessionManager!!.nodeDesc
                        if (ApiClient.getLanguage(this@RKMainActivity) == "zh") {
                        } else {
                            desc = ""
                        }
                        if (desc.isEmpty()) {
                            ""
                        } else {
                            // nodeDesc holds JSON, and only its "desc" field is shown. A null
                            // parse result gives an empty line.
                            val parsed = ThreadUtils.parseJsonObject(desc)
                            parsed?.getString("desc") ?: ""
                        }
                    }
                }
            }
        }
        // Posted 500 ms ahead. A new call within that window removes this runnable first, so a
        // burst of calls draws the panel once, with the values present when the runnable finally
        // runs.
        handler.postDelayed(refreshRunnable!!, 500)

    }

    /**
     * Takes the node id from the argument, else from the session's selectedIndex, else 1. Each
     * name in nodeNames is searched in order for that id, and the first match wins. findNodeInfo
     * is tried with an empty name only when no named group matches. A match is stored through
     * updateStatusPanel and followed by onDismissCallback; with no match at all, nothing changes.
     */
    private fun loadNodeInfo(nodeId: Int? = null) {
        // 如果没有指定节点ID，使用当前选中的节点
        val targetNodeId = nodeId ?: RKApplication.sessionManager!!.selectedIndex ?: 1

        // 优先查找指定节点
        val nodeNames = RKApplication.sessionManager!!.nodeNames
        for (nodeName in nodeNames) {
            RKApplication.sessionManager!!.findNodeInfo(nodeName, targetNodeId)?.let { nodeData ->
                updateStatusPanel(nodeData)
                onDismissCallback()
                // Because let is inline, this return leaves loadNodeInfo itself, which skips the
                // fallback lookup below.
                return // 如果找到指定节点，不再查找默认节点
            }
        }

        // 如果指定节点不存在，回退到默认节点
        RKApplication.sessionManager!!.findNodeInfo("", targetNodeId)?.let { nodeData ->
            updateStatusPanel(nodeData)
            onDismissCallback()
        }
    }

    /**
     * Starts the repeating live timer that refreshes the status while running.
     */
    private fun startLiveTimer() {
        // The first run is after 30 s, then every 60 s. The task stays scheduled while running is
        // false and simply does nothing on those ticks, until onDestroy cancels it.
        RKApplication.sessionManager!!.scheduler.schedule(object : TimerTask() {
            override fun run() {
                if (running) {
                    ErrorLogger.log(nodeKey, "LiveTimer run")

                    refreshUi()
                }
            }
        }.also { liveTask = it }, 30000L, 60000L) //30s
    }

    /**
     * Refreshes the node name, country flag, node count and transport shown on the main screen.
     */
    private fun refreshUi() {
        // While startSmartConnect's check runs (busy), nothing is refreshed, not even the status
        // panel at the end of this method.
        if (checkBusy()) {
            return
        }
        // In the lite home the method stops here, before any full-home view is touched.
        if (RKApplication.instance!!.isUiFlag) {
            resetLayoutState()
            return
        }

        // The view updates are posted to handler. Any exception inside them is logged through
        // ErrorLogger instead of being thrown.
        handler.post {
            try {
                loadNodeInfo()

                connectButton?.text = nodeNameOf()
                // Takes the country code from the node status, uses "ae" when there is no status,
                // and lowercases it. The first lambda puts the country_default drawable on the
                // flag; the second puts the loaded bitmap there.
                LoadingHelper.loadCountryFlag((this.getNodeStatus()?.getString("country") ?: "ae").toLowerCase(), {
                    countryFlag?.setImageDrawable(this.resources.getDrawable(this.resources.getIdentifier("country_default", "drawable", this.packageName)))
                }, {
                    countryFlag?.setImageBitmap(it)
                })

                if (!RKApplication.instance!!.isUiFlag) {
                    // Reads the node id from "id", else from "node_id", else leaves it empty. The
                    // count lookup below uses it as its key.
                    var nodeId: String = ""
                    if (currentNodeInfo != null) {
                        nodeId = if (this.currentNodeInfo!!.has("id")) {
                            currentNodeInfo!!.getString("id")
                        } else {
                            if (this.currentNodeInfo!!.has("node_id")) currentNodeInfo!!.getString("node_id") else ""
                        }
                    }

                    // Falls back to 1 when the session has no nodeCounts or no entry for the id.
                    // Example: with nodeCounts {"12": 5}, id "12" shows 5 and id "" shows 1.
                    val nodesNum = run {
                        if (RKApplication.sessionManager!!.nodeCounts != null) {
                            if (RKApplication.sessionManager!!.nodeCounts!!.has(nodeId)) {
                                RKApplication.sessionManager!!.nodeCounts!!.getInt(nodeId)
                            } else {
                                1
                            }
                        } else {
                            1
                        }
                    }

                    nodeCountText?.text = String.format("%s", nodesNum)
                }

                // Protocol "b" shows TLS and "f" shows TCP. Any other protocol leaves the button
                // empty.
                transportButton?.text = when (RKApplication.sessionManager!!.protocol) {
                    "b" -> "TLS"
                    "f" -> "TCP"
                    else -> ""
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
        // Queued on every call that passed the checks above, after the post, so the panel is
        // redrawn from the node that loadNodeInfo picked.
        scheduleStatusRefresh()

    }

    private var viewCache: HashMap<Int, View?>? = null
    private var stateInitialized = false
    private var stateChanged = false
    private var valueAnimator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val intent = intent
        // isFromStart defaults to true when the extra is missing. Only an explicit false marks the
        // version check as done.
        if (!intent.getBooleanExtra("isFromStart", true))
        {
            appVersionChecked = true
        }
        // Order matters here. The drawer menu object must exist before any listener uses it, and
        // initViews sets the content view and the two containers that setupDrawer and setupHome
        // inflate into.
        initDrawerMenu()
        initViews()
        initializeAppState()
        setupDrawer()

        if (RKApplication.instance!!.isUiFlag)
        {
            setupLiteHome()
        }
        else
        {
            setupHome()
            // Built once: an RKActivityPanel placed at the bottom of home_bg.
            // scheduleStatusRefresh fills its description views later.
            if (activityPanel == null)
            {
                activityPanel = RKActivityPanel(this)
                val homeBg = findChildView(R.id.home_bg)
                homeBg as RelativeLayout
                // a bottom sheet: full width, on home_bg's bottom, where its bottom margin moves it
                activityPanel!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) }
                homeBg.addView(activityPanel)
                // currentNodesNameText and connButton must already be set by setupHome, or
                // these casts throw.
                activityPanel?.setAnimationView(currentNodesNameText as View)
                activityPanel?.setConnView(connButton as View)
            }
        }

        // Only setupHome sets connectButton (main_show_weights), so this hides it in the full
        // home. In the lite home the field stays null and nothing is hidden.
        if (connectButton != null)
        {
            connectButton!!.visibility = View.GONE
        }
        // These steps run after the home is inflated, because they look up views inside it.
        // bindClickListeners also needs the fields that setupExtraViews fills.
        setupExtraViews()
        setupNewsTicker()
        startLogService()
        bindClickListeners()
        completeSetup()
        showOPActive()
        scheduleSessionExpiry()
        // The flag lives on the session manager, so the launch event goes out once per session
        // manager, not once per activity.
        if (!RKApplication.sessionManager!!.hasShownLaunchEvent)
        {
            RKApplication.sessionManager!!.hasShownLaunchEvent = true
            EventTracker.sendEvent(EventType.SHOW_OP_LAUNCH)
        }

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Runs on every connectivity broadcast. A network type that differs from the stored one
        // marks the node state dirty and resets the status to 0. The compare is skipped while the
        // stored type is -2.
        networkReceiver = RKNetworkChangeReceiver {
            if (getNetworkType(this) != -2){
                val storedType = getNetworkType(this)
                if (it?.type != storedType){
                    val nodeState = RKApplication.sessionManager!!.nodeState
                    nodeState?.isDirty = true
                    ConnectionStatus.setStatus(0)
                }
            }
            // Stored after the compare on every broadcast, so the next broadcast compares against
            // this network's type.
            setNetworkType(this, it?.type ?: -1)
            if (it == null || !it.isConnected){
                if (paused){
                    showSnackbarRes(R.string.ui_error_133)
                    resetConnection(this)
                }
            }
        }
        // Registered here and unregistered in onDestroy, tying the receiver's lifetime to this
        // activity.
        registerReceiver(networkReceiver, filter)

        // getMainPanel returns this panel. updateConnectionState refreshes it, onItemSelected
        // resets it, and the connected branch of the home switch stops it.
        secondaryPanel = SecondaryPanel(this, handler)
        secondaryPanel?.start()
    }

    private fun resetLayoutState()
    {

    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Cancels the live timer task, dismisses the placard panel and releases the monitor. alive
        // turns false, so the news loop ends after its current sleep.
        liveTask?.cancel()
        placardPanel?.dismiss()
        monitor?.release()
        alive = false
        unregisterReceiver(networkReceiver)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The drawers close only when drawerState equals drawerOpenState and no guide is
            // active. Every other back press moves the task to the background instead of
            // finishing, and the key is never reported as consumed.
            if (drawerState == drawerOpenState)
            {
                if (drawerLayout != null && guideHelper == null)
                {
                    drawerLayout!!.closeDrawers()
                    return false
                }
            }
            moveTaskToBack(true)
        }

        return false
    }

    override fun onPause()
    {
        super.onPause()
        // Cleared here so that the next onResume runs its work again.
        resumed = false
    }

    override fun onResume()
    {
        super.onResume()
        // resumed stays true from one onResume until the next onPause, so the work below runs once
        // each time the screen returns to the foreground. Rescheduling the expiry also cancels the
        // previous expiry task.
        if (resumed) return

        resumed = true
        scheduleSessionExpiry()
        // onDismissCallback is the one bindClickListeners assigned in onCreate.
        onDismissCallback()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean)
    {
        super.onWindowFocusChanged(hasFocus)
        if (focusHandled)
        {
            focusHandled = !focusHandled
        }
    }

    fun showSwitchUiTips()
    {
        // The runner flips ui_flag and relaunches. It is built up front and used in both idle
        // paths below.
        val switchUiAction = createSwitchUiRunner(this)
        if (!connectedFlag && !connectInProgress)
        {
            // Set by beginUiSwitch, this flag skips the dialog. After the connected path below has
            // stopped the VPN, the relaunch happens here, 500 ms after the transition overlay
            // appears.
            if (uiSwitchPending)
            {
                uiSwitchPending = false
                val layout = findChildView(R.id.rk_parent_layout) as RelativeLayout
                showTransition(layout)
                handler.postDelayed(Runnable(switchUiAction), 500L)
                return
            }

            val builder = AppDialog.AlertDialogBuilder(this)
            val template = getString(R.string.switch_ui_tips)
            // The single format argument is open_free_version in the lite home and
            // close_free_version in the full home.
            val args = arrayOfNulls<Any>(1)
            args[0] = getString(
                if (RKApplication.instance!!.isUiFlag) R.string.open_free_version
                else R.string.close_free_version
            )
            builder.setMessage(String.format(template, *args))
            builder.setPositiveButton(R.string.btn_ok, DialogInterface.OnClickListener { _, _ ->
                val layout = findChildView(R.id.rk_parent_layout) as RelativeLayout
                showTransition(layout)

                // Idle path: beginUiSwitch runs, then the runner runs at once, so the relaunch
                // does not wait for any state change.
                beginUiSwitch(this)
                switchUiAction()
            })
            builder.create().show()
        }
        else
        {
            // Connected or connecting, so the switch cannot run yet. OK stops the VPN and sets
            // stopRequested. The state-4 status text later calls this method again, and that call
            // takes the uiSwitchPending path above.
            val builder = AppDialog.AlertDialogBuilder(this)
            val template = getString(R.string.switch_ui_tips_connected)
            val args = arrayOfNulls<Any>(1)
            args[0] = getString(
                if (RKApplication.instance!!.isUiFlag)
                {
                    R.string.open_free_version
                }
                else
                {
                    R.string.close_free_version
                }
            )
            builder.setMessage(String.format(template, *args))
            builder.setPositiveButton(R.string.btn_ok, DialogInterface.OnClickListener { _, _ ->
                val layout = findChildView(R.id.rk_parent_layout) as RelativeLayout
                showTransition(layout)

                beginUiSwitch(this)
                setStopRequested(this, true)
                clearConnectionState(this)
                refreshTabState()
                RKApplication.instance!!.coreContext.stopVpn()
                setStopping(this, true)
                getMainPanel(this)?.stop()
                ConnectionStatus.reset()
            })
            builder.create().show()
        }
    }

    private fun clearSwitchState()
    {
    }

    private fun clearPendingState()
    {

    }

    // Caches views looked up by id
    fun findChildView(id: Int): View?
    {
        // Looks up each view once and keeps it in viewCache. A null result is stored too, but a
        // stored null is treated as absent, so that id is looked up again on the next call.
        if (viewCache == null)
        {
            viewCache = HashMap()
        }

        var childView = viewCache!![id]
        if (childView == null)
        {
            childView = findViewById(id)
            viewCache!![id] = childView
        }
        return childView
    }

    private var configRestored: Boolean = false
    private var paused: Boolean = false
    private var statusPopup: StatusPopup? = null
    private var resultDelegate: ActivityResultDelegate? = null
    private var connecting: Boolean = false
    private var connectState: Int = 0
    private var lastClickTime: Long = 0L
    private var expireTask: TimerTask? = null
    private var shouldRunAfterConnect: Boolean = false
    private var homeGuide: HomeGuide? = null
    private var showWeightsButton: Button? = null
    private var loading: Boolean = false
    private var connected: Boolean = false
    private var nodeConfig: JSONObject? = null
    private var currentNodeName: TextView? = null
    private var connectIconButton: ImageButton? = null
    private var userBadge: View? = null
    private var firstResume: Boolean = false
    private var nodeDelayText: TextView? = null
    private var fadeAnimator: ValueAnimator? = null
    private var statusIcon: ImageView? = null
    private var connectIconBackground: ImageView? = null
    private var awaitingLogin: Boolean = false
    private var bottomLayout: LinearLayout? = null
    private var lastBackPressTime: Long = 0L
    private val layoutWidth: Int = 0
    private val layoutHeight: Int = 0
    private var currentTab: Int = 0
    private var continueAction: () -> Unit = {}
    private var onConnectStateChanged: (Int) -> Unit = {}

    // Fades the given view out and stops the connect scale animation.
    private fun stopConnectAnimation(view: View?) {
        cancelFade(view)
        // Fades from the current alpha (0.2 for a null view) to 0 over 300 ms, after
        // cancelAnimations has stopped any pulse.
        fadeAnimator = ValueAnimator.ofFloat(view?.alpha ?: 0.2f, 0.0f)
        fadeAnimator!!.addUpdateListener { view?.alpha = it.animatedValue as Float }
        fadeAnimator!!.duration = 300L
        fadeAnimator!!.start()
        val animation = findCachedView(R.id.home_btn_conn_animation_lite) as RKMainScaleAnimation?
        animation?.setFullyVisible(false)
    }

    private fun setupLiteHome() {
        // NodeManager is restored first, so later reads of the current node (nodeNameOf, the
        // status texts) find it.
        NodeManager.restore()
        val layout = layoutInflater.inflate(R.layout.ui_home_lite, homeContainer, false) as RelativeLayout
        homeLayout = layout
        homeContainer?.addView(layout)
        currentNodeName = findCachedView(R.id.current_nodes_name) as TextView?
        connectIconButton = findCachedView(R.id.home_btn_conn_icon_lite) as ImageButton?
        connectIconBackground = findCachedView(R.id.home_btn_conn_icon_bg_lite) as ImageView?
        userIconButton = findCachedView(R.id.home_Imgbtn_user_icon_lite) as ImageButton?
        userBadge = findCachedView(R.id.home_rp_user_lite)
        showWeightsButton = findCachedView(R.id.main_show_weights_lite) as Button?
        val titleImage = findCachedView(R.id.home_title_image_lite) as ImageView?
        titleImage?.setImageResource(if (ApiClient.getLanguage(this) == "zh") R.drawable.svg_banner_default else R.drawable.svg_badge_svip)
        // The footer reads "<version label> : <versionName>" and opens the about screen when
        // tapped.
        val bottomText = findCachedView(R.id.bottom_only_text) as TextView?
        bottomText?.text = String.format("%s : %s", getString(R.string.lit_version_label), ApiClient.versionName)
        (findCachedView(R.id.bottom_only_text) as TextView).setOnClickListener {
            Navigator.openAbout(this)
        }
        (findCachedView(R.id.country_select) as LinearLayout).setOnClickListener {
            // The region list opens only when idle, meaning not connecting and with the VPN not
            // running.
            if (!isConnecting()) {
                if (!RKApplication.instance!!.isVpnRunning) {
                    Navigator.openRegionSelect(this)
                }
            }
        }
        updateRegionAndTag()
        // Animates the connect icon whenever the connection state changes.
        onConnectStateChanged = { state ->
            if (connectState != state) {
                // Only a change of state runs this block, so repeating a state redraws the status
                // text but restarts no animation. States 1 and 3 pulse the icon, 2 fades it in,
                // and 4 fades it out, removes the loading overlay and clears loading.
                EventTracker.sendEvent(EventType.UPDATE_UI_PANEL)
                statusPopup?.hide()
                connectState = state
                when (state) {
                    1 -> startConnectingAnimation(connectIconBackground as View)
                    2 -> {
                        showConnectedAnimation(connectIconBackground as View)
                        if (shouldRunAfterConnect) {
                            runAfterConnect()
                        }
                    }
                    3 -> startConnectingAnimation(connectIconBackground as View)
                    4 -> {
                        stopConnectAnimation(connectIconBackground as View)
                        cancelLoading(findCachedView(R.id.rk_parent_layout) as View)
                        loading = false
                    }
                }
            }
            updateStatusText(state)
        }
    }

    private fun updateRegionAndTag() {
        // Acts only where the current layout has current_region_flag. The flag stays hidden until
        // its bitmap has loaded. The region name falls back to lit_region_auto when no country is
        // selected.
        if (findCachedView(R.id.current_region_flag) as ImageView? != null) {
            val flagView = findCachedView(R.id.current_region_flag) as ImageView
            flagView.visibility = View.GONE
            val regionText = findCachedView(R.id.current_region) as TextView
            regionText.text = RKApplication.sessionManager!!.selectedCountry?.name ?: getText(R.string.lit_region_auto)
            if (RKApplication.sessionManager!!.selectedCountry != null) {
                (findCachedView(R.id.current_region_flag) as ImageView).setImageResource(R.drawable.country_default)
                LoadingHelper.loadCountryFlag(RKApplication.sessionManager!!.selectedCountry!!.code.toLowerCase()) { bitmap ->
                    val view = findCachedView(R.id.current_region_flag) as ImageView
                    view.visibility = View.VISIBLE
                    (findCachedView(R.id.current_region_flag) as ImageView).setImageBitmap(bitmap)
                }
            }
        }
        // The tag image is handled the same way: hidden first, then shown once selectedTag's image
        // has loaded. No selected tag keeps it hidden.
        if (findCachedView(R.id.current_tag_flag) as ImageView? != null) {
            val tagView = findCachedView(R.id.current_tag_flag) as ImageView
            tagView.visibility = View.GONE
            if (RKApplication.sessionManager!!.selectedTag != null) {
                LoadingHelper.loadImage(RKApplication.sessionManager!!.selectedTag!!.imageUrl, {}) { bitmap ->
                    (findCachedView(R.id.current_tag_flag) as ImageView).setImageBitmap(bitmap)
                    val view = findCachedView(R.id.current_tag_flag) as ImageView
                    view.visibility = View.VISIBLE
                }
            }
        }
    }

    // Schedules handling for when the session's minutes have run out.
    fun scheduleSessionExpiry() {
        // Cancels any earlier expiry task first, so only the latest schedule can fire. When no
        // session time is found, or its start time is 0, nothing new is scheduled.
        expireTask?.cancel()
        val sessionTime = RKApplication.sessionManager!!.sessionTime(this)
        if (sessionTime != null && sessionTime.startTime > 0L) {
            val calendar = Calendar.getInstance()
            val second = 1000L
            // Both times are truncated to whole seconds. Example: a start of 10:00:00.700 plus 30
            // minutes gives 10:30:00; at 10:29:59.900, now becomes 10:29:59, so the delay is 1000
            // ms.
            val now = System.currentTimeMillis() / second * second
            calendar.timeInMillis = sessionTime.startTime / second * second
            calendar.add(Calendar.MINUTE, sessionTime.durationMinutes)
            val delay = calendar.timeInMillis - now
            // An end time already in the past triggers the expiry at once instead of scheduling a
            // negative delay.
            if (calendar.timeInMillis < now) {
                handler.post { onSessionExpired() }
            } else {
                expireTask = object : TimerTask() {
                    override fun run() {
                        handler.post { onSessionExpired() }
                    }
                }
                // Each schedule creates a new Timer for its single task. The next call to this
                // method cancels that task.
                Timer().schedule(expireTask, delay)
            }
        }
    }

    fun checkAppVersion() {
        // Code 200 carries on through continueAction, 404 opens the update screen, and any other
        // code only marks the check as done.
        requestLatestVersion { code, _ ->
            when (code) {
                200 -> {
                    // With a cached node config and configRestored false, the node choice is
                    // forgotten, so obtainNodeConfig rebuilds it later.
                    if (currentNodeConfig() != null && !configRestored) {
                        resetNodeSelection()
                    }
                    continueAction()
                }
                404 -> Navigator.openUpdate(this)
                else -> finishVersionCheck()
            }
        }
    }

    fun onStartupFinished() {
        setupViews()
        finishVersionCheck()
        startServices()
        EventTracker.sendEvent(EventType.SHOW_OP_ACTIVE)
    }

    fun clearUiEvents() {
        EventTracker.clear()
    }

    fun postVersionCheck() {
        // Both calls are posted together. The version request is sent, then handleAppData runs
        // without waiting for its answer.
        handler.post {
            checkAppVersion()
            continueStartup()
        }
    }

    fun startConnecting() {
        val state = 1
        // Shows state 1 twice: once on the lite handler directly and once through the dispatcher.
        // In the lite home the dispatcher reaches the same handler, which then only redraws the
        // status text because the state did not change.
        connecting = true
        statusPopup?.hide()
        onConnectStateChanged(state)
        updateConnectState(state)
    }

    fun refreshMemberStatus(useToast: Boolean) {
        // useToast chooses between a plain Toast and showToast, both for the starting message and
        // for the outcome messages.
        if (useToast) {
            Toast.makeText(this, getString(2131624552), Toast.LENGTH_SHORT).show()
        } else {
            showToast(2131624552)
        }
        // After the refresh, a member gets the drawer redrawn, while a non-member and a failed
        // request each get their own message. The Toast branches post to handler.
        ApiClient.refreshUserInfo(this) { code, _ ->
            if (code == 200) {
                if (RKApplication.sessionManager!!.isMember) {
                    onMemberActivated()
                } else if (useToast) {
                    handler.post {
                        Toast.makeText(this, getString(2131624551), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    showToast(2131624551)
                }
            } else if (useToast) {
                handler.post {
                    Toast.makeText(this, getString(2131624550), Toast.LENGTH_SHORT).show()
                }
            } else {
                showToast(2131624550)
            }
        }
    }

    fun setConnecting(value: Boolean) {
        connecting = value
    }

    fun setConnected(value: Boolean) {
        connected = value
    }

    fun openFeedback() {
        Analytics.track(AnalyticsEvent.MODULE_FEEDBACK, "meiqia")
        Navigator.reportLog(this)
    }

    fun isConnecting(): Boolean {
        return connecting
    }

    // Returns the cached node config, restoring it from storage or building a default one.
    fun obtainNodeConfig(): JSONObject? {
        // The cached config wins. Only an empty cache reads AppPrefs.panelConfig, which
        // updateStatusPanel writes.
        if (nodeConfig != null) {
            return nodeConfig!!
        }
        val saved = AppPrefs.panelConfig
        nodeConfig = ThreadUtils.parseJsonObject(saved)
        // A saved config that parses to null, or one whose node id is missing or not in the
        // session's node list, is dropped. resetNodeSelection clears this cache, configJson and
        // the stored text.
        if (nodeConfig == null) {
            resetNodeSelection()
        } else if (!isNodeConfigValid()) {
            resetNodeSelection()
        }
        // After a drop, buildDefaultConfig supplies the config, so this method returns null only
        // when buildDefaultConfig does.
        if (nodeConfig == null) {
            nodeConfig = RKApplication.sessionManager!!.buildDefaultConfig()
        }
        return nodeConfig
    }

    fun currentNodeConfig(): JSONObject? {
        return nodeConfig
    }

    fun showRenewDialog(type: Int, callback: () -> Unit) {
        // Type 2 picks one message and any other type the other. The dialog cannot be cancelled.
        // Its positive button opens the renew screen, and callback is tied to the cancel listener
        // only.
        val messageId = if (type == 2) 2131624559 else 2131624560
        val builder = AlertDialogBuilder(RKActivityBase.getInstance())
        builder.setMessage(messageId)
        builder.setPositiveButton(2131624209, DialogInterface.OnClickListener { _, _ ->
            Navigator.openRenew(this)
        })
        builder.setOnCancelListener(DialogInterface.OnCancelListener { callback() })
        builder.setCancelable(false)
        builder.create().show()
    }

    fun isConnected(): Boolean {
        return connected
    }

    fun openUserCenter() {
        Navigator.openUserCenter(this)
    }

    fun openFaq() {
        Analytics.track(AnalyticsEvent.MODULE_FAQ)
        Navigator.openFaq(this)
    }

    fun openNodeList() {
        Navigator.openNodeList(this, 26001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for 10006 go to resultDelegate. The other branch below then still runs, because
        // it tests resultCode rather than requestCode.
        if (requestCode == 10006) {
            resultDelegate?.handleResult(requestCode, resultCode, data)
        } else if (requestCode == 27004) {
            // On a refusal or a failed VPN start, the connecting flag and the VPN-active
            // flag are rolled back and the UI is moved to state 4.
            awaitingLogin = false
            if (resultCode != RESULT_OK || !RKApplication.instance!!.coreContext.startVpn(nodeConfig)) {
                connecting = false
                RKApplication.instance!!.isVpnRunning = false
                updateConnectState(4)
                resetConnection()
                showToast(R.string.lit_vpn_start_failed)
            }
        }
        // Every early return in this branch skips the continueAction() call at the end of this
        // method.
        if (resultCode == 10001) {
            if (data == null) {
                return
            }
            // resultCode 10001 carries a node picked in the node list, under "nodeId". A missing
            // extra ends the method here, without continueAction.
            val nodeId = data.getStringExtra("nodeId") ?: return
            // Picking the node that is already connected does nothing.
            if (connected) {
                val currentId = nodeConfig?.getString(JsonKeys.nodeIdKey()) ?: ""
                if (currentId == nodeId) {
                    return
                }
            }
            if (connecting) {
                return
            }
            // A node the session no longer lists gets a dialog. Its button forgets the node
            // choice, stops the core and connects again after 200 ms.
            if (!isNodeAvailable(nodeId)) {
                val activity = RKApplication.sessionManager!!.mainActivity
                val builder = AlertDialogBuilder(activity)
                builder.setMessage(R.string.lit_node_unavailable)
                builder.setPositiveButton(R.string.lit_node_unavailable_switch, DialogInterface.OnClickListener { _, _ ->
                    resetNodeSelection()
                    disconnectNode()
                    handler.postDelayed({ connectNode() }, 200L)
                })
                builder.create().show()
                return
            }
            // Otherwise the picked node becomes the current status, the core is stopped, and
            // connectIfReady runs 200 ms later.
            updateStatusPanel(RKApplication.sessionManager!!.getNodeById(nodeId)!!)
            disconnectNode()
            handler.postDelayed({ connectNode() }, 200L)
        } else if (requestCode == 25003) {
            // Request 25003 is the overlay-permission screen that startLogService opens. On
            // return, the log service is started if the log scene is on, and a failure is ignored.
            if (RKApplication.sessionManager!!.isLogSceneEnabled) {
                try {
                    startService(Intent(this, RKLogSceneUtils::class.java))
                } catch (e: Exception) {
                }
            }
        }
        // Every path that reaches this point runs continueAction, including results that only the
        // first branch handled.
        continueAction()
    }

    private var accountHolder: TextView? = null
    private var newsTextView: TextView? = null

    private fun setupDrawer() {
        drawerLayout = findChildView(R.id.drawer_layout) as DrawerLayout?
        val layout = layoutInflater!!.inflate(R.layout.ui_user_panel, drawerItemHost, false) as LinearLayout
        // ui_user_panel is inflated into drawerItemHost and kept in contentLayout. Its menu scroll
        // view loses the fading edge, the overscroll glow and the scroll bar.
        contentLayout = layout
        drawerItemHost?.addView(layout)
        drawerLayout?.setFocusableInTouchMode(false)
        val spinner: ScrollView? = contentLayout?.findViewById(R.id.main_navigation_drawer_str_menu)
        spinner?.isHorizontalFadingEdgeEnabled = (false)
        spinner?.overScrollMode = View.OVER_SCROLL_NEVER
        spinner?.isVerticalScrollBarEnabled = false
        drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(
                drawerView: View,
                slideOffset: Float,
            ) {
                val content: View? = getDrawerLayout(this@RKMainActivity)?.getChildAt(0)
                // 1 - (1 - slideOffset) equals slideOffset, so the content moves right by the
                // drawer width times the offset. Example: a 300 px drawer that is half open shifts
                // the content 150 px.
                content?.translationX = drawerView.measuredWidth * (1 - (1 - slideOffset))
            }

            override fun onDrawerOpened(drawerView: View) {
                // On open, the state is recorded for the back key, pendingCallback redraws the
                // account block and checks for a new version, and the menu list is refreshed.
                setDrawerState(this@RKMainActivity, getDrawerOpenState(this@RKMainActivity))
                getOnSuccessCallback(this@RKMainActivity)()
                refreshDrawerContent()
                // The share guide runs while "setting-guide" is not set and the item container has
                // more than three children. showShareGuide reads the child at index 1 or 2, so
                // that child must exist.
                if (!AppPrefs.getBoolean("setting-guide")) {
                    val node_container: LinearLayout = findChildView(R.id.drawer_item_container) as LinearLayout
                    if (node_container.childCount > 3) {
                        triggerShareGuide(this@RKMainActivity)
                    }
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                // On close, the closed state is recorded and any guide is dismissed.
                setDrawerState(this@RKMainActivity, getDrawerClosedState(this@RKMainActivity))
                guideHelper?.dismiss()
                getOnFailureCallback(this@RKMainActivity)()
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })
        drawerLayout?.setFitsSystemWindows(true)
        drawerLayout?.setClipToPadding(false)
        drawerLayout?.setDrawingCacheEnabled(true)
        // Widen the left drawer's edge-drag zone fivefold through ViewDragHelper's private fields.
        drawerLayout!!.javaClass.getDeclaredField("mLeftDragger").let {
            it.isAccessible = true
            it.get(drawerLayout) as ViewDragHelper
        }.let {
            it.javaClass.getDeclaredField("mEdgeSize").also { field ->
                field.isAccessible = true
                field.setInt(it, field.getInt(it) * 5)
            }
        }
        // The Boolean result is dropped. The call runs only when the drawer opens, through
        // pendingCallback.
        onLeftDrawerReset = { hasNewVersion() }
        val checkin_btn: Button = findChildView(R.id.left_rk_top_checkin) as Button
        checkin_btn.setOnClickListener {
            // With checkinStatus 1, the "open_app" preference chooses between the open-app page
            // and the checked-in page. Any other status opens the check-in page.
            if (RKApplication.sessionManager!!.userInfo.checkinStatus == 1) {
                if (AppPrefs.getBoolean("open_app")) {
                    Navigator.showOpenAppPage(this)
                } else {
                    Navigator.showCheckedInPage(this)
                }
            } else {
                Navigator.showCheckInPage(this)
            }
        }
        // With alt share enabled, the share row shows drawer_btn_text and opens the alt share page
        // instead of the normal share page.
        if (ApiClient.isAltShareEnabled) {
            val usercenter_share_txt: TextView? = findChildView(R.id.ui_menu_share) as TextView?
            usercenter_share_txt?.text = getText(R.string.drawer_btn_text)
        }
        val ui_tab_share: LinearLayout = findChildView(R.id.ui_btn_share) as LinearLayout
        ui_tab_share.setOnClickListener {
            closeDrawers(this)
            if (ApiClient.isAltShareEnabled) {
                openAltSharePage(this)
            } else {
                Navigator.showSharePage(this)
            }
        }
        val ui_tab_coupon: LinearLayout = findChildView(R.id.ui_btn_coupon) as LinearLayout
        ui_tab_coupon.setOnClickListener {
            closeDrawers(this)
            openCouponList(this)
        }
        val ui_tab_recharge: ImageView = findChildView(R.id.ui_btn_recharge) as ImageView
        ui_tab_recharge.setOnClickListener {
            closeDrawers(this)
            // restartConnect leads to requireLogin, which opens the native or web purchase flow;
            // it does not reconnect.
            restartConnect(this)
        }
        val back_btn: ImageButton? = findChildView(R.id.user_center_layout_title_back) as ImageButton?
        back_btn?.setOnClickListener {
            closeDrawers(this)
        }
        // Posted to handler. The check-in button shows the checked label when checkinStatus is 1;
        // otherwise it shows the balance with spaces removed for a nonzero planType, and the
        // check-in text for planType 0.
        onDataLoaded = {
            getHandler(this).post {
                if (RKApplication.sessionManager!!.userInfo.checkinStatus == 1) {
                    checkin_btn.text = String.format("  %s  ", getString(R.string.hold_checked))
                } else {
                    if (RKApplication.sessionManager!!.userInfo.planType != 0) {
                        checkin_btn.text = DensityUtils.formatAmount(
                            RKApplication.sessionManager!!.userInfo.balance
                        ).replace(" ", "")
                    } else {
                        checkin_btn.setText(R.string.checkin)
                    }
                }
                val tv_total: TextView? = findChildView(R.id.left_rk_flow) as TextView?
                if (null != tv_total) {
                    tv_total.text = DensityUtils.formatFlow(RKApplication.sessionManager!!.userInfo.remainingFlow, this@RKMainActivity)
                }
                // The grey color is set on every run, so the red left by an earlier zero-flow run
                // is undone.
                tv_total?.setTextColor(Color.parseColor("#808080"))
                val ll_time_left: LinearLayout? = findChildView(R.id.user_time_left) as LinearLayout?
                ll_time_left?.setOnClickListener {
                    showRemainingTime()
                }
                // With no flow left, the label reads charge_now in red, and its row opens the
                // purchase flow instead of the remaining-time dialog.
                if (RKApplication.sessionManager!!.userInfo.remainingFlow <= 0) {
                    tv_total?.text = getText(R.string.charge_now)
                    tv_total?.setTextColor(Color.RED)
                    ll_time_left?.setOnClickListener {
                        closeDrawers(this@RKMainActivity)
                        restartConnect(this@RKMainActivity)
                    }
                }
                // A vipLevel above 0 picks one badge image; 0 or less picks the other.
                if (RKApplication.sessionManager!!.userInfo.vipLevel > 0) {
                    val iv_vip_status: ImageView = findChildView(R.id.drawer_user_vip) as ImageView
                    iv_vip_status.setImageResource(R.drawable.svg_ratio_square_try_for_free)
                } else {
                    val iv_vip_status: ImageView = findChildView(R.id.drawer_user_vip) as ImageView
                    iv_vip_status.setImageResource(R.drawable.svg_pager_indicator)
                }
                val email_bind: ImageButton = findChildView(R.id.drawer_bind_mail) as ImageButton
                email_bind.visibility = View.VISIBLE
                // The mail button stays visible, with a bind action, only for planType 1. planType
                // 0 and any other value hide it.
                when (RKApplication.sessionManager!!.userInfo.planType) {
                    0 -> {
                        email_bind.visibility = View.GONE
                    }

                    1 -> {
                        email_bind.setImageResource(R.drawable.svg_select)
                        email_bind.setOnClickListener {
                            openBindMail(this@RKMainActivity)
                        }
                    }

                    else -> {
                        email_bind.setOnClickListener { }
                        email_bind.visibility = View.GONE
                    }
                }
                // The red dots on the user icon and on the card are redrawn along with the rest.
                updateUserRedPoint()
            }
        }
    }

    private fun scheduleStatusUpdate(state: Int, txt: String? = null) {
        // Removes any update still waiting, so only the newest state's text is drawn.
        pendingAction?.let { handler.removeCallbacks(it) }
        statusMessage = txt
        pendingAction = Runnable {
            // The timestamp is written when the update runs, so the 200 ms gap below is measured
            // from the last drawn update, not from the last call. Example: an update ran at t=1000
            // and a call comes at t=1150, so it waits 200 ms.
            setTimestamp(this, System.currentTimeMillis())
            when (state) {
                1 -> {
                    // A non-empty status message wins, otherwise a placeholder string is shown. The
                    // same rule applies to state 2 with a different placeholder.
                    if (getStatusMessage(this).isNullOrEmpty().not()) {
                        currentNodesNameText?.text = getStatusMessage(this)
                    } else if (getStatusMessage(this).isNullOrEmpty()) {
                        currentNodesNameText?.text = getString(R.string.settings_nick_submitting)
                    }
                }

                2 -> {
                    if (getStatusMessage(this).isNullOrEmpty().not()) {
                        currentNodesNameText?.text = getStatusMessage(this)
                    } else if (getStatusMessage(this).isNullOrEmpty()) {
                        currentNodesNameText?.text = getString(R.string.settings_nick_pulling)
                    }
                    // State 2 also puts the lite node's display name into current_nodes_name and
                    // records the connection with AppPrefs.onConnected.
                    val nodePopupLayout: TextView? = findChildView(R.id.current_nodes_name) as TextView?
                    nodePopupLayout?.text = NodeManager.currentNode()?.displayName()
                    AppPrefs.onConnected()
                }

                4 -> {
                    // A stop requested by the home switch continues here. Once idle,
                    // showSwitchUiTips takes its pending path and relaunches.
                    if (getStopRequested(this)) {
                        showSwitchUiTips()
                    }
                    currentNodesNameText?.text = getString(R.string.state_8)
                    val app: RKApplication? = RKApplication.instance
                    // In the lite home the state line is blanked, and the node-name view shows
                    // errors_tips_1 instead.
                    if (app!!.isUiFlag) {
                        currentNodesNameText?.text = ""
                        val nodePopupLayout: TextView? = findChildView(R.id.current_nodes_name) as TextView?
                        nodePopupLayout?.text = getText(R.string.errors_tips_1)
                    }
                }
            }
        }
        // Updates that follow within 200 ms of the last one are delayed by 200 ms.
        if (System.currentTimeMillis() - lastUpdateTime > 200) {
            handler.post(pendingAction)
        } else {
            handler.postDelayed(pendingAction, 200)
        }
    }

    private fun setupHome() {
        // Inflates ui_home into homeContainer and binds the full home's views. The title image
        // depends on whether the language is "zh".
        homeLayout = layoutInflater!!.inflate(R.layout.ui_home, homeContainer, false) as RelativeLayout
        homeContainer?.addView(homeLayout)
        currentNodesNameText = findChildView(R.id.home_txt_state) as TextView?
        connButton = findChildView(R.id.home_btn_conn_icon) as ImageButton?
        connIconBgView = findChildView(R.id.home_btn_conn_icon_bg) as ImageView?
        userIconButton = findChildView(R.id.home_Imgbtn_user_icon) as ImageButton?
        userRedPoint = findChildView(R.id.home_rp_user)
        badgeImage = findChildView(R.id.home_iv_news_icon) as ImageView?
        badgeText = findChildView(R.id.home_btn_news_text) as TextView?
        connectButton = findChildView(R.id.main_show_weights) as Button?
        val ui_title_logo: ImageView? = findChildView(R.id.home_title_image) as ImageView?
        ui_title_logo?.setImageResource(if (ApiClient.getLanguage(this) == "zh") R.drawable.svg_banner_default else R.drawable.svg_badge_svip)
        // Only a change of index runs the block: the main panel is reset, lastState is recorded,
        // and the dot is animated. Calling with 2 twice fades the dot in once; the second call
        // only redraws the status text.
        onItemSelected = { index ->
            if (getLastState(this) != index) {
                EventTracker.sendEvent(EventType.UPDATE_UI_PANEL)
                getMainPanel(this)?.reset()
                setLastState(this, index)
                when (index) {
                    1 -> startConnectAnimation(this, getDotImage(this) as View)
                    // State 2 fades the dot in and, when a stop was under way, ends the attempt
                    // through resetConnection.
                    2 -> {
                        handleTap(getDotImage(this) as View)
                        if (isStopping(this)) {
                            resetConnection(this)
                        }
                    }

                    3 -> startConnectAnimation(this, getDotImage(this) as View)
                    // State 4 fades the dot out, removes the loading overlay and clears stopping.
                    4 -> {
                        stopConnectAnimation(getDotImage(this) as View)
                        cancelLoading(findChildView(R.id.rk_parent_layout) as RelativeLayout)
                        setStopping(this, false)
                    }
                }
            }
            scheduleStatusUpdate(index)
        }
    }

    private var suppressNextDisconnect = false
    private var mainPanel: SecondaryPanel? = null
    private var connectionMonitor: ConnectionMonitor? = null
    private var isReady = false
    private var layoutIds: HashMap<*, *>? = null
    private var reconnectPending = false
    private var retryCount: Int = 0
    private var lastUpdateTime: Long = 0L
    private var resumed: Boolean = false
    private var connectedFlag: Boolean = false
    private var openRequested = false
    private var headerLayout: RelativeLayout? = null
    private var lastActivityTime: Long = 0L
    private val colorConnected: Int = 0
    private var connectionState: Int = 0
    private var onFailureCallback: () -> Unit = {}
    private lateinit var onNodeSelected: (Int) -> Unit

    private fun setupNewsTicker() {
        // The full home's news icon and text stay hidden until the first item is shown.
        badgeImage?.visibility = View.GONE
        badgeText?.visibility = View.GONE
        ApiClient.fetchNews(this) { success ->
            run {
                if (success) {
                    // Keys are 0, 1, 2 and so on, in array order. Each key is the map size at
                    // insertion, so entries that parse to null are skipped without leaving a gap.
                    val map = LinkedHashMap<Int, NewsItem?>()
                    val session = RKApplication.sessionManager ?: throw NullPointerException()
                    val arr = session.newsArray()
                    if (arr == null) return@fetchNews
                    for (i in 0 until arr.length()) {
                        val str = arr.get(i).toString()
                        val jSONObject: JSONObject? = ThreadUtils.parseJsonObject(str)
                        if (jSONObject != null) {
                            map.put(
                                map.size,
                                NewsItem(
                                    jSONObject.getInt("id"),
                                    jSONObject.getString("title")
                                )
                            )
                        }
                    }
                    val instance = RKApplication.instance
                    if (instance == null) throw NullPointerException()
                    // The lite home gets a TextTicker on its vertical scroll view and returns
                    // here. The loop below serves the full home only.
                    if (instance.isUiFlag) {
                        handler.post(
                            Runnable {
                                val vScrollText = findChildView(R.id.home_btn_news_text_lite) as RKVerticalScrollTextView? ?: return@Runnable
                                val textTicker = TextTicker(vScrollText, map)
                                textTicker.setInterval(5000) // 스크롤 간격을 5초로 설정
                                textTicker.setTextColor(Color.parseColor("#2196f3")) // 텍스트 색상을 파란색으로 설정
                                textTicker.setTextSize(14f) // 텍스트 크기를 14로 설정
                                textTicker.start() // 스크롤 시작
                                textTicker.setOnItemClickListener { newsId ->
                                    Analytics.logNewsClick(newsId.toString())
                                    Navigator.openNews(
                                        this,
                                        newsId
                                    )
                                }
                            }
                        )
                        return@fetchNews
                    }
                    // Cycles through the map keys, one call per shown item
                    val nextIndex = {
                        var index = -1
                        val next: () -> Int = {
                            index = if (index + 1 < map.size) index + 1 else 0
                            index
                        }
                        next
                    }()
                    // Written by the loop for each shown item and read by the click listener, so a
                    // tap opens the item currently on screen. It stays 0 until the first item
                    // appears.
                    var currentNewsId = 0
                    ThreadUtils.runInBackground {
                        // Runs on a background thread for as long as isAlive(this) is true.
                        // View changes are posted through getHandler(this) because views may only
                        // be touched on the main thread. Each shown item stays for 5000 ms.
                        while (isAlive(this)) {
                            // With an empty map, nextIndex keeps returning 0, get finds nothing,
                            // and the loop only sleeps.
                            val item = map.get(nextIndex())
                            if (item != null) {
                                currentNewsId = item.id
                                getHandler(this).post(Runnable {
                                    getNewsIcon(this)?.visibility = View.VISIBLE
                                    getNewsText(this)?.visibility = View.VISIBLE
                                    getNewsText(this)?.text = item.title
                                })
                            }
                            Thread.sleep(5000)
                        }
                    }
                    try {
                        // The listener is set once and reads currentNewsId at the moment of the
                        // tap.
                        getNewsText(this)?.setOnClickListener(View.OnClickListener { view -> run {
                            Analytics.logNewsClick(currentNewsId.toString())
                            Navigator.openNews(
                                this,
                                currentNewsId
                            )
                        }
                        })
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
            }
        }
    }

    private fun registerStatusListener(listener: (Int, String) -> Unit) {
        ApiClient.addStatusListener(this, listener)
    }

    private fun updateConnectionState(state: Int? = null) {
        // Locked on the activity, which connectIfReady's full-home callback and
        // scheduleInitialLoad's thread also lock.
        synchronized(this) {
            var current = state
            // Without a state, the previous outcome stands: 2 when connectedFlag is set, 4
            // otherwise. The core listener calls this before onCoreState, so connectedFlag here
            // still holds the previous report's value.
            if (state == null) {
                current = if (connectedFlag) 2 else 4
            }
            if (connectedFlag) {
                ThreadUtils.runInBackground { getMainPanel(this)?.refresh() }
                if (isReady) {
                    if (connectedFlag && reconnectPending) {
                        reconnect()
                        return
                    }
                    val session = RKApplication.sessionManager ?: throw NullPointerException()
                    if (session.hasPendingConnect()) {
                        handler.postDelayed({ startPendingConnect(this) }, 1000)
                    } else {
                        if (current == 2) {
                            moveToBackground()
                        }
                        resetState()
                        handler.post { runStopService(this) }
                    }
                } else {
                    // Before isReady, the state is only recorded on handler and no connect or
                    // stop action runs.
                    handler.post { connectionState = current ?: 0 }
                }
            } else if (!isReady) {
                handler.post { connectionState = current ?: 0 }
            }
            // A stopped state uses up one suppressNextDisconnect. Otherwise, in connect mode 1
            // with retryCount above 0, a new request starts and state 1 is shown.
            if (current == 4) {
                if (suppressNextDisconnect) {
                    suppressNextDisconnect = false
                } else {
                    val session = RKApplication.sessionManager ?: throw NullPointerException()
                    if (session.connectMode() == 1 && retryCount > 0) {
                        tryConnect()
                        handler.post { setConnectState(1) }
                    }
                }
            }
        }
    }

    private fun initializeAppState() {
        handler.post {
            // Posted to handler. autoConnectEnabled turns true through setLoadingPending, which
            // releases scheduleInitialLoad's wait and lets connectIfReady proceed.
            setLoadingPending(this, true)
            val instance = RKApplication.instance
            if (instance == null) throw NullPointerException()
            // Every core report stores skipCheck and sets refreshRequested. State 5 only ends the
            // attempt. Any other state goes through updateConnectionState, onCoreState and
            // autoConnectIfNeeded, in that order.
            instance.coreContext.setListener { state, skipCheck ->
                skipNodeCheck = skipCheck
                setRefreshRequested(this, true)
                if (state == 5) {
                    resetConnection(this)
                    return@setListener
                }
                updateConnectionState(state)
                onCoreState(state)
                autoConnectIfNeeded()
            }
        }
    }

    private fun startLogService() {
        val session = RKApplication.sessionManager
        if (session == null) throw NullPointerException()
        // With the log scene on, the header shows main_header_log_bg and the log service starts.
        // Exceptions are ignored.
        if (session.isLogSceneEnabled) {
            try {
                headerLayout?.setBackgroundResource(R.drawable.main_header_log_bg)
                // From API 23 the overlay permission is needed first. Without it, the overlay
                // settings screen for this package opens, and onActivityResult with 25003 starts
                // the service on return.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (Settings.canDrawOverlays(this)) {
                        startService(Intent(this, RKLogSceneUtils::class.java))
                    } else {
                        val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
                        val uriText = String.format("package:%s", packageName)
                        intent.data = Uri.parse(uriText)
                        startActivityForResult(intent, 25003)
                    }
                } else {
                    startService(Intent(this, RKLogSceneUtils::class.java))
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun showPermissionDialog() {
        if (hasPendingUpdate()) {
            handler.post(Runnable {
                val builder = AppDialog.AlertDialogBuilder(this)
                builder.setMessage(2131624535)
                builder.setPositiveButton(2131624263,
                    DialogInterface.OnClickListener { _, _ -> PermissionHelper.openSettings(this) })
                builder.setOnCancelListener(DialogInterface.OnCancelListener {
                    handler.postDelayed({ launchPrimaryFlow() }, 3000)
                })
                builder.setNegativeButton(2131624541)
                builder.setCancelable(false)
                val dialog = builder.create()
                dialog.show()
            })
        }
    }

    private fun updateTrialBanner() {
        // The trial banner is hidden first. It is shown only when trialRemaining is below 259200,
        // and at 0 or less its text becomes a fixed string instead of the formatted time.
        contentLayout2?.visibility = View.INVISIBLE
        handler.post(Runnable {
            val session = RKApplication.sessionManager ?: throw NullPointerException()
            if (session.trialRemaining() < 259200) {
                getCountrySelectLayout(this)?.visibility = View.VISIBLE
                getBadgeLabel(this)?.apply {
                    text = DensityUtils.formatRemaining(RKApplication.sessionManager!!.trialRemaining())
                }
                if (RKApplication.sessionManager!!.trialRemaining() <= 0) {
                    getBadgeLabel(this)?.text = getText(2131624557)
                }
            }
        })
    }

    private fun scheduleInitialLoad() {
        // Runs once per activity.
        if (isRetryPending) return
        isRetryPending = true
        val session = RKApplication.sessionManager
        if (session == null) throw NullPointerException()
        // Only a trial account with time left connects automatically here.
        if (session.isTrial) {
            val session2 = RKApplication.sessionManager
            if (session2 == null) throw NullPointerException()
            if (session2.trialRemaining() > 0) {
                val session3 = RKApplication.sessionManager
                if (session3 == null) throw NullPointerException()
                ThreadUtils.runInBackground {
                    // Polls every 100 ms until initializeAppState has set autoConnectEnabled.
                    // tryConnect then runs under the activity's lock, the same lock the node
                    // callbacks use.
                    while (!getLoadingPending(this)) {
                        Thread.sleep(100)
                    }
                    synchronized(this) {
                        tryConnect()
                    }
                }
            }
        }
    }

    var configJson: JSONObject? = null
    private var active = false
    private var checkPending = false
    private var checkerState: Int = 0
    private var currentNode: String? = null
    private var isAutoNodesFinished = false
    private var titleView: TextView? = null
    private var flagView: ImageView? = null
    private var menuButton: ImageButton? = null
    private var helpButton: Button? = null
    private var statusImage: ImageView? = null
    private val stopRequestCode = 8345567
    private val startRequestCode = 8345568
    private var refreshTask: TimerTask? = null

    private fun bindClickListeners() {
        val homePlacard = findViewById<ImageButton>(R.id.home_placard)
        val homePlacardLite = findViewById<ImageButton>(R.id.home_placard_lite)

        // The disconnect button stops the core. The main_show_weights button gets an empty action.
        disconnectButton?.setOnClickListener { runDisconnectCheck() }
        connectButton?.setOnClickListener { }
        homePlacard?.setOnClickListener { runConnectCheck() }
        homePlacardLite?.setOnClickListener { runConnectCheck() }

        connButton?.setOnClickListener {
            val appSession = RKApplication.sessionManager!!
            // Stops the VPN only when the session has nodes, the current node is usable and the
            // VPN is running. The home is refreshed in every case.
            if (appSession.availableNodeCount > 0) {
                val node = RKApplication.sessionManager!!.getNode(this)
                if (node != null && node.isUsable() && RKApplication.instance!!.isVpnRunning) {
                    ConnectionStats.markStop()
                    RKApplication.instance!!.coreContext.stopVpn()
                }
            }
            refreshHome()
        }

        menuButton?.setOnClickListener {
            // The menu button forwards to the user icon, which opens the left drawer.
            sideMenuButton?.performClick()
        }

        faqButton?.setOnClickListener { openFaq() }

        var lastClickTime: Long = 0
        // Opens the region list, ignoring repeated taps within one second
        val block = {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime > 1000) {
                lastClickTime = System.currentTimeMillis()
                Navigator.openRegionSelect(this)
            } }

        flagView?.setOnClickListener { block() }
        regionButton?.setOnClickListener { block() }
        actionButton?.setOnClickListener { block() }
        countryFlag?.setOnClickListener { block() }
        regionText?.setOnClickListener { block() }

        userIconButton?.setOnClickListener {
            drawerLayout?.openDrawer(Gravity.LEFT)
        }

        helpButton?.setOnClickListener { openHelp() }

        // Runs after a return to the screen, a node load or a session check. The drawer menu is
        // refreshed at once. The posted part reads the session mode: 0 is treated as an error and
        // reopens the start page, 1 shows the trial title, and any other value shows the session
        // label.
        onDismissCallback = {
            drawerMenu?.refresh()
            handler.post {
                val appSession = RKApplication.sessionManager!!
                val state = appSession.mode()
                if (state != 0) {
                    EventTracker.sendEvent(EventType.SHOW_OP_ONCE)
                    updateTrialBanner()
                    val session = RKApplication.sessionManager!!
                    if (session.mode() != 1) {
                        titleView?.text = RKApplication.sessionManager!!.label()
                    } else {
                        titleView?.setText(R.string.trial_connecting_name)
                    }
                } else {
                    Analytics.track(AnalyticsEvent.EVENT_START_MAIN_ERROR)
                    Navigator.openStartPage(this)
                }
            }
            refreshSessionState()
        }
    }

    private fun setupEvents() {
        registerEventListeners()
        checkUserRate()
    }

    private fun showCheckerDisconnectedDialog() {
        val session = RKApplication.sessionManager!!
        if (session.isRunning){
            session.isRunning = false
            if (session.mode() == 1) {
                return
            }
            if (session.label() != "") {
                return
            }
            val dialog = AlertDialogBuilder(this)
            dialog.setTitle(R.string.alert_title)
            dialog.setPositiveButton(R.string.dialog_ok, DialogInterface.OnClickListener { _, _ ->
                Navigator.openAccountPage(this)
            })
            dialog.setMessage(R.string.checker_disconnected)
            dialog.setCancelable(true)
            dialog.create().show()
        }
    }


    private fun registerEventListeners() {
        // Maps each EventTracker event to its handler. The SMART_CONNECT_* progress events only
        // queue a state-1 status text with their own message.
        EventTracker.addListener(EventType.EVENT_CARD_RP) { updateUserRedPoint() }
        EventTracker.addListener(EventType.EVENT_PLACARD_RP) { handler.post { updatePlacards() } }
        EventTracker.addListener(EventType.SHOW_OP_ONCE) { showOPOnce() }
        EventTracker.addListener(EventType.SHOW_OP_ACTIVE) { showOPActive() }
        EventTracker.addListener(EventType.SHOW_OP_LAUNCH) { showOPLaunch() }
        EventTracker.addListener(EventType.UPDATE_UI_PANEL) { updateUIPanel() }
        EventTracker.addListener(EventType.UPDATE_MAIN_COUNTRY) { updateUICountry() }
        EventTracker.addListener(EventType.SELECTED_REGION_CONNECT) { connectToSelectedCountry() }
        EventTracker.addListener(EventType.CHECK_APP_VERSION) { checkAppVersion() }
        EventTracker.addListener(EventType.SMART_CONNECT_CHECK_NODE) { runNodeSwitch(1, this.getString(R.string.ui_smart_connect_check_node)) }
        EventTracker.addListener(EventType.SMART_CONNECT_TO_CONNECT) { runNodeSwitch(1, this.getString(R.string.ui_smart_connect_to_connect)) }
        EventTracker.addListener(EventType.SMART_CONNECT_CHECK_NETWORK) { runNodeSwitch(1, this.getString(R.string.ui_smart_connect_check_network)) }
        EventTracker.addListener(EventType.SMART_CONNECT_FAILED) { runNodeSwitch(1, this.getString(R.string.ui_smart_connect_to_failed)) }
        EventTracker.addListener(EventType.SMART_CONNECT_SUCCESS) {
            // Success shows state 0 and, only in the foreground, the success text. It then calls
            // startSmartConnect, which returns at once while busy.
            setConnectState(0)
            val app = RKApplication.instance!!
            if(!app.isInBackground){
                runNodeSwitch(1, this.getString(R.string.ui_smart_connect_success))
            }
            startSmartConnect()
        }
    }


    private fun showNodeErrorDialog() {
        val session = RKApplication.sessionManager!!
        // An empty nodeName shows nothing, and the name is cleared after any dialog, so each
        // message appears once.
        if (session.nodeName != ""){
            if (session.mode() == 1){
                val dialog = AlertDialogBuilder(this)
                dialog.setTitle(R.string.alert_title)
                dialog.setPositiveButton(R.string.button_more, DialogInterface.OnClickListener { _, _ ->
                    Navigator.showDetails(this)
                })
                dialog.setMessage(session.nodeName)
                dialog.setCancelable(true)
                dialog.create().show()
            }else{
                // State 2 gets a renew button with no action. Other states get a dialog that
                // cannot be cancelled, whose OK opens the account page.
                if (session.state == 2){
                    val dialog = AlertDialogBuilder(this)
                    dialog.setTitle(R.string.alert_title)
                    dialog.setPositiveButton(R.string.error_renew_button, DialogInterface.OnClickListener { _, _ -> })
                    dialog.setMessage(session.nodeName)
                    dialog.setCancelable(true)
                    dialog.create().show()
                }else{
                    val dialog = AlertDialogBuilder(this)
                    dialog.setTitle(R.string.alert_title)
                    dialog.setPositiveButton(R.string.button_ok, DialogInterface.OnClickListener { _, _ ->
                        Navigator.openAccountPage(this)
                    })
                    dialog.setMessage(session.nodeName)
                    dialog.setCancelable(false)
                    dialog.create().show()
                }
            }
            session.nodeName = ""
        }
    }


    private fun isNodeInConfig(): Boolean {

        // True only when configJson holds a node id that the session still lists.
        val json = configJson
        if (json == null) return false

        if (!json.has(JsonKeys.nodeIdKey())) return false

        val appSession = RKApplication.sessionManager!!
        val nodeId = json.getString(JsonKeys.nodeIdKey())
        return appSession.getNodeById(nodeId) != null
    }

    /**
     * 按设置在 500ms 后切换到后台并显示提示。
     */
    private fun moveToBackground() {
        val mgr = RKApplication.sessionManager!!
        if (mgr.isAutoBackground) {
            handler.postDelayed({
                moveTaskToBack(true)
                Toast.makeText(this, getString(R.string.lit_moved_to_background), Toast.LENGTH_SHORT).show()
            }, 500L)
        }
    }

    /**
     * 两个节点值为空或不一致时调用 recheckSession()。
     */
    private fun checkNodeChanged() {
        val mgr = RKApplication.sessionManager!!
        val saved = mgr.savedNode
        val newNode = mgr.latestNode
        // Empty values are checked before toInt, so only two non-empty values that are numerically
        // equal skip the call. For example "07" and "7" count as the same node, while an empty
        // value on either side always calls recheckSession().
        if (saved != "" && newNode != "" && saved.toInt() == newNode.toInt()) {
            return
        }
        recheckSession()
    }

    /**
     * 发起智能连接流程。
     *
     * 国家为 cn 时直接执行结束回调，否则启动网络检测状态机。
     */
    private fun startSmartConnect() {
        // 如果正在连接中，直接返回，避免重复触发
        if (busy) {
            return
        }
        // 结束回调：重置连接状态
        val callback = {
            busy = false
            connectTask = null
            setActive(false)
            RKApplication.instance!!.mainPending = false
            connectTask = null
            handler.post {
                showPlacards()
            }
        }

        // A node in "cn" skips the check, and the attempt ends at once through the callback.
        val isChina = getNodeStatus()?.getString("country")?.lowercase() == "cn"

        if (isChina) {
            callback()
            return
        }

        connectInProgress = true
        RKApplication.instance!!.mainPending = true

        EventTracker.sendEvent(EventType.SMART_CONNECT_CHECK_NETWORK)

        // busy blocks refreshUi and new connect requests until the callback clears it.
        busy = true
        val state = LayoutState(this)
        connectTask = state
        state.setCallback(object : LayoutState.Callback {
            override fun onReady() {
                handler.post {
                    tryConnect()
                    if (RKApplication.instance!!.isUiFlag && NodeConfigStore.activeNodeAccount != null) {
                        val account = NodeConfigStore.activeNodeAccount!!
                        val checked = account.checkedNodes
                        // Lite home: the current node is recorded as checked for the active
                        // account. Once checked plus failed nodes equal the node list size, the
                        // account id is appended with a trailing comma. Example: with 5 nodes, 2
                        // failed and 3 checked, usedAccountIds "3," becomes "3,7," for account 7.
                        checked.add(RKApplication.sessionManager!!.currentNode)
                        // 所有节点都已记录时，把该账号记入已用列表
                        if (RKApplication.sessionManager!!.nodeList.size ==
                            account.failedNodes.size + account.checkedNodes.size
                        ) {
                            val manager = RKApplication.sessionManager!!
                            manager.usedAccountIds = manager.usedAccountIds + account.id + ","
                        }
                        connectNextNode()
                        return@post
                    }

                    // Full home with a nodeMode other than 1: the availability error dialog
                    // appears, with code 4 for members and 3 otherwise.
                    if (RKApplication.sessionManager!!.nodeMode != 1) {
                        if (RKApplication.sessionManager!!.isMember) {
                            checkNodeAvailable(4)
                        } else {
                            checkNodeAvailable(3)
                        }
                    }
                }
            }

            override fun onRetry() {
                state.retry()
            }

            override fun cancel() {
                // Cancelling the check runs the same end callback as a "cn" node.
                callback()
            }
        })

        // 1 秒后开始检测
        handler.postDelayed({
            // After 1000 ms, if the auto-node list was used up in the meantime, the attempt ends
            // instead of starting the check.
            if (isAutoNodesFinished) {
                resetConnection()
            } else {
                state.start()
            }
        }, 1000L)
    }

    /**
     * 显示"什么是代理"说明弹窗；无需显示时直接执行回调。
     */
    private fun showProxyDialog(callback: () -> Unit) {
        if (AppPrefs.isProxyTipPending()) {
            // The tip is marked as shown before it appears, so it is not offered again. callback
            // runs on dismiss, whichever way the dialog closes.
            AppPrefs.markProxyTipShown()
            val builder = AppDialog.AlertDialogBuilder(this)
            builder.setTitle("")
            builder.setMessage("什么是代理？")
            builder.setPositiveButton(
                "去看看",
                DialogInterface.OnClickListener { _, _ ->
                    Navigator.openHelp(this, 21012)
                })
            builder.setOnDismissListener { callback() }
            builder.setCancelable(false)
            builder.create().show()
        } else {
            callback()
        }
    }

    /**
     * 可用节点数不大于 0 时显示提示弹窗，否则执行回调。
     */
    private fun showNoNodeDialog(callback: () -> Unit) {
        val mgr = RKApplication.sessionManager!!
        if (mgr.availableNodeCount <= 0) {
            val builder = AppDialog.AlertDialogBuilder(this)
            builder.setTitle(R.string.lit_notice)
            builder.setMessage(R.string.lit_no_usable_node)
            // The only button stops the core and finishes the activity. callback never runs on
            // this path.
            builder.setNegativeButton(
                R.string.lit_shut_down,
                DialogInterface.OnClickListener { _, _ ->
                    shutdownServices()
                })
            builder.setCancelable(false)
            builder.create().show()
        } else {
            callback()
        }
    }

    /**
     * 检查网络后请求节点配置。
     *
     * @param onlyInit 为 true 时跳过时间间隔与连接状态检查
     * @return 请求已发出时返回 true
     */
    private fun connectIfReady(onlyInit: Boolean = false): Boolean {
        // 检查网络状态，无网络则提示
        val cm = RKApplication.instance!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network: NetworkInfo? = cm.getActiveNetworkInfo()
        val networkAvailable = network != null && network.isAvailable()

        if (!networkAvailable) {
            showToastRes(R.string.lit_no_network)
            return false
        }

        if (!onlyInit) {
            // closing expires on its own. Example: with lastActivityTime 10 000 and now 16 000,
            // the 6000 ms gap is over 5000, so the flag is cleared.
            if (System.currentTimeMillis() - lastActivityTime > 5000) {
                closing = false
            }
            if (isAutoNodesFinished) {
                resetConnection()
                return false
            }
            // Refused while an earlier request has not answered, before initializeAppState has
            // enabled connects, during a smart-connect check, or while an attempt is running.
            if (closing || !autoConnectEnabled) {
                return false
            }
            if (busy || connectInProgress) {
                return false
            }

            // With no membership and no trial time left, the purchase flow opens instead of a
            // connect.
            if (hasPendingUpdate()) {
                requireLogin()
                return false
            }

            // Marks the request as started and shows state 1. The current node is remembered so
            // that nodeMode 1 can put it back.
            lastActivityTime = System.currentTimeMillis()
            closing = true
            setConnectState(1)
            currentNode = RKApplication.sessionManager!!.currentNode
        }

        // active blocks overlapping requests from every caller, onlyInit included. Both callbacks
        // clear it.
        if (active) {
            // 已经在请求中，不重复执行
            return false
        }

        // checkPending comes from the user disconnecting a running connection. It sets retryCount
        // to 1 and skips the node check.
        if (checkPending) {
            checkPending = false
            retryCount = 1
        } else if (RKApplication.sessionManager!!.nodeMode == 1 && !RKApplication.instance!!.isUiFlag) {
            RKApplication.sessionManager!!.currentNode = currentNode
            val v = isNodeConfigValid(configJson)
            if (!v) {
                retryCount = 0
                resetConnection()
                return false
            }
        }

        // In the full home, when configJson's node is unknown, the last outcome is shown again
        // through updateConnectionState without a state.
        if (!isNodeInConfig() && !RKApplication.instance!!.isUiFlag) {
            updateConnectionState()
        }

        // From here the attempt counts as in progress until a callback or resetConnection clears
        // it.
        connectInProgress = true
        RKApplication.instance!!.mainPending = true
        active = true

        if (RKApplication.instance!!.isUiFlag) {
            // Lite home. -1 or a used-up auto-node list ends the attempt. 200 with an active
            // account continues according to max_age. -1004 shows the system-time alert. Anything
            // else shows state 4 and an error.
            NodeConfigStore.fetch { i, json ->
                closing = false
                active = false

                if (i == -1) {
                    resetConnection()
                    return@fetch
                }

                if (isAutoNodesFinished) {
                    resetConnection()
                    return@fetch
                } else if (NodeConfigStore.activeNodeAccount != null && i == 200) {
                    val jo = ThreadUtils.parseJsonObject(json)
                    // A missing max_age or a null parse result counts as 0, which leads to the
                    // no-usable-node toast.
                    val maxAge = jo?.optInt("max_age", 0) ?: 0
                    if (maxAge > 0) {
                        Analytics.logSuccess()
                        fetchConfig()
                    } else {
                        Analytics.logError("maxage < 0 $maxAge")
                        handler.post {
                            setActive(false)
                            RKApplication.instance!!.mainPending = false
                            setConnectState(4)
                            showToastRes(R.string.lit_no_usable_node)
                        }
                    }
                } else if (i == -1004) {
                    Analytics.logError("system_time_error")
                    handler.post {
                        setActive(false)
                        RKApplication.instance!!.mainPending = false
                        systemTimeError = true
                        setConnectState(4)
                        showAlertRes(R.string.lit_system_time_error)
                    }
                } else {
                    setActive(false)
                    RKApplication.instance!!.mainPending = false
                    setConnectState(4)

                    // Here -1001 always gets availability dialog 2. For other codes the server's
                    // errMsg is shown when present, and a generic failure otherwise.
                    if (i == -1001) {
                        checkNodeAvailable(2)
                    } else {
                        val jo = ThreadUtils.parseJsonObject(json)
                        val errMsg = if (jo != null) jo.optString("errMsg", "") else ""
                        if (errMsg.isEmpty()) {
                            showToastRes(R.string.lit_request_failed)
                        } else {
                            showErrMsg(json)
                        }
                    }
                }
            }
        } else {
            // Full home: the request carries configJson, and its callback runs under the
            // activity's lock.
            NodeApi.sync(configJson) { i, json ->
                synchronized(this) {
                    closing = false
                    active = false

                    if (isAutoNodesFinished) {
                        // With the auto-node list used up, nodeMode 1 puts the remembered node
                        // back before the attempt ends.
                        if (RKApplication.sessionManager!!.nodeMode == 1) {
                            RKApplication.sessionManager!!.currentNode = currentNode
                        }
                        resetConnection()
                    } else if (i == 200) {
                        val jo = ThreadUtils.parseJsonObject(json)
                        val maxAge = jo?.optInt("max_age", 0) ?: 0
                        if (maxAge > 0) {
                            fetchConfig()
                        } else {
                            Analytics.logError("maxage < 0 $maxAge")
                            handler.post {
                                setActive(false)
                                RKApplication.instance!!.mainPending = false
                                setConnectState(4)
                                showToastRes(R.string.lit_no_usable_node)
                            }
                        }
                    } else if (i == -1004) {
                        Analytics.logError("system_time_error")
                        handler.post {
                            setActive(false)
                            RKApplication.instance!!.mainPending = false
                            systemTimeError = true
                            setConnectState(4)
                            showAlertRes(R.string.lit_system_time_error)
                        }
                    } else {
                        // In node mode 1 a negative code retries with onlyInit set, which skips
                        // the interval and state checks. Since active was cleared above, the retry
                        // passes the active guard.
                        // The plan refusal (-1001) is not retried: its dialog shows below.
                        if (RKApplication.sessionManager!!.nodeMode == 1 && i < 0 && i != -1001) {
                            connectIfReady(true)
                        } else {
                            retryCount = 0
                            setActive(false)
                            RKApplication.instance!!.mainPending = false
                            setConnectState(4)

                            // The -1001 refusal picks dialog 2 for members and dialog 1 otherwise.
                            if (i == -1001) {
                                if (RKApplication.sessionManager!!.isMember) {
                                    checkNodeAvailable(2)
                                } else {
                                    checkNodeAvailable(1)
                                }
                            } else {
                                val jo = ThreadUtils.parseJsonObject(json)
                                val errMsg = if (jo != null) jo.optString("errMsg", "") else ""
                                if (errMsg.isEmpty()) {
                                    showToastRes(R.string.lit_request_failed)
                                } else {
                                    showErrMsg(json)
                                }
                            }
                        }
                    }
                }
            }
        }

        // true means a request was sent, not that the connect worked. The outcome arrives through
        // the callbacks.
        return true
    }

    /**
     * 更新主页 placard 的显示，版本变化时调用 showPlacards()。
     */
    private fun updatePlacards() {
        val mgr = RKApplication.sessionManager!!
        // The red dots show while placardCount is above 0.
        if (mgr.placardCount > 0) {
            findCachedViewById(R.id.home_rp_placard_lite)?.visibility = View.VISIBLE
            findCachedViewById(R.id.home_rp_placard)?.visibility = View.VISIBLE
        } else {
            findCachedViewById(R.id.home_rp_placard_lite)?.visibility = View.GONE
            findCachedViewById(R.id.home_rp_placard)?.visibility = View.GONE
        }
        val version = mgr.placardVersion
        // A placard version other than "0" that differs from the one stored under "placards" opens
        // the panel. showPlacards then stores the new version.
        if (version != "0" && version != AppPrefs.getString("placards")) {
            showPlacards()
        }
    }

    private var startPending = false
    private var panelManager: PanelManager? = null
    private var hasConnected = false

    /**
     * 是否正在关闭连接
     */
    private var stopping = false
    private var connectStartTime = 0L
    private var updateTask: TimerTask? = null
    private var viewsReady = false
    // Not private: the synthetic setter of a private isGuideBlocked would clash with guideBlocked's.
    internal var isGuideBlocked = false

    /**
     * 连接/中止 按钮.
     */
    private var btnConnect: Button? = null
    private var selectedRegionKey = 0
    private var settingsButton: ImageButton? = null
    private var isCancel = false
    private var connectAnimator: ValueAnimator? = null
    private var autoReconnect = false
    private var requestTime = 0L
    private lateinit var drawerCreater: DrawerMenu
    private val stateConnected: Int = 2
    private val stateIdle: Int = 0

    /**
     * 上次点击连接按钮的时间
     */
    private var lastToggleTime = 0L
    private var pendingState = 0
    private var onStartCallback: (() -> Unit)? = null

    private fun checkUserRate() {
        val rateConfig = RKApplication.sessionManager!!.rateConfig
        // With no rateConfig, no dialog appears. A non-empty uid_rate also skips it; a missing or
        // empty uid_rate shows the rate dialog.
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
        if (stopping) {
            reconnect()
            return
        }
        Analytics.logConnect()
        disconnectVpn(true)
        scheduleResultRefresh()
    }

    private fun resetState() {
        // Clears the attempt flags only. connectedFlag and isVpnRunning are left to onCoreState
        // and stopCoreService.
        hasConnected = false
        connectInProgress = false
        RKApplication.instance!!.isServiceStarting = false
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
        if (connectState == stateConnected) {
            val layout = drawerLayout
            if (layout != null && guideHelper == null) {
                layout.closeDrawers()
            }
        }
    }

    private fun updateStatusPanel(json: JSONObject) {
        // The event leads to scheduleStatusRefresh through registerEventListeners.
        EventTracker.sendEvent(EventType.UPDATE_UI_PANEL)
        // getNodeStatus returns configJson. The JSON text is also saved in AppPrefs.panelConfig,
        // which obtainNodeConfig reads back.
        configJson = json
        AppPrefs.panelConfig = json.toString()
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
            // The node index moves only when the saved selection matches the current country
            // ("all" without one) and tag ("auto" without one). It then wraps: with 3 nodes, index
            // 2 becomes 3, which resets to 0.
            if (RKApplication.sessionManager!!.nodeSelection != null) {
                val countryCode = if (RKApplication.sessionManager!!.selectedCountry == null) {
                    "all"
                } else {
                    RKApplication.sessionManager!!.selectedCountry!!.code
                }
                val tagName = if (RKApplication.sessionManager!!.selectedTag == null) {
                    "auto"
                } else {
                    RKApplication.sessionManager!!.selectedTag!!.name
                }
                if (RKApplication.sessionManager!!.nodeSelection!!.countryCode == countryCode &&
                    RKApplication.sessionManager!!.nodeSelection!!.tagName == tagName) {
                    val selection = RKApplication.sessionManager!!.nodeSelection!!
                    selection.index = selection.index + 1
                    if (RKApplication.sessionManager!!.nodeSelection!!.index >=
                        RKApplication.sessionManager!!.nodeSelection!!.nodes.size) {
                        RKApplication.sessionManager!!.nodeSelection!!.index = 0
                    }
                }
            }
            handler.postDelayed({
                connectIfReady()
            }, 200L)
        }
    }

    private fun syncPanelFrom(key: String): Boolean {
        val result = RKApplication.sessionManager!!.findNodeConfig(key)
        if (result != null) {
            updateStatusPanel(result)
            return true
        }
        return false
    }

    private fun loadServerIfChanged() {
        val sessionId = RKApplication.sessionManager!!.userInfo.sessionId
        if (sessionId != RKApplication.sessionManager!!.latestSessionId) {

            showLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View)

            ApiClient.requestWebToken { code, s ->
                cancelLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout))
                if (200 > code || 300 < code) {

                    if (code == 0) {

                        showSnackbarRes(R.string.lit_request_failed)
                    } else {
                        showErrMsg(s)
                    }
                } else {
                    RKApplication.sessionManager?.userInfo?.webToken = s

                    Navigator.openAccountPage(this)
                }
            }
        } else {

            Navigator.openAccountPage(this@RKMainActivity)
        }
    }

    private fun openAbout() {
        Analytics.logAbout()

        Analytics.track(AnalyticsEvent.MODULE_ABOUTUS)

        Navigator.openAbout(this@RKMainActivity)
    }

    private fun requireLogin() {
        showProxyDialog {

            // payMode 1 opens the native purchase screen. Any other mode first asks for a web
            // token.
            if (RKApplication.sessionManager!!.payMode == 1) {
                Navigator.openNativePurchase(this@RKMainActivity)

                return@showProxyDialog
            }

            showLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View)

            ApiClient.requestWebToken { code, s ->
                cancelLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout))
                // Codes from 200 to 300, both included, count as success. Code 0 gets a snackbar;
                // any other failure shows the server's text.
                if (200 > code || 300 < code) {

                    if (code == 0) {

                        showSnackbarRes(2131624507)
                    } else {
                        showErrMsg(s)
                    }
                } else {
                    // The token is stored on userInfo before the web purchase page opens.
                    RKApplication.sessionManager?.userInfo?.webToken = s

                    Navigator.openWebPurchase(this)
                }
            }
        }
    }

    /**
     * 首次进入时显示主界面引导, 引导结束(或无需引导)后执行 onFinish
     */
    private fun showGuideOnce(onFinish: () -> Unit) {
        if (!AppPrefs.getBoolean("main-guide") && !isGuideBlocked) {
            if (RKApplication.instance!!.isAppReady) {
                // isGuideBlocked stays set during the 800 ms wait and the guide, so a call in the
                // meantime runs its onFinish at once instead of stacking a second guide.
                isGuideBlocked = true
                handler.postDelayed({
                    if (isFinishing) {
                        return@postDelayed
                    }
                    val guide = GuideBuilder(this)
                    guide.addStep(settingsButton as View) { }
                    guide.addStep(findViewById(R.id.current_region_frame)) { }
                    guide.addStep(menuButton as View) { }
                    // When the guide ends, "main-guide" is stored, the block is lifted, onFinish
                    // runs, and the user info is refreshed.
                    guide.setOnFinish {

                        AppPrefs.putBoolean("main-guide", true)
                        isGuideBlocked = false
                        onFinish()

                        ApiClient.refreshUserInfo(this) { _, _ -> }
                    }
                    guide.show()
                }, 800L)
                return
            }
        }
        // If the guide was already shown or blocked, or the app is not ready, onFinish runs at
        // once.
        onFinish()
    }

    private fun restartApp() {
        try {
            // A failed stop is ignored so that the relaunch still happens.
            connectionMonitor?.stop()
        } catch (e: Exception) {
        }
        // A pending report is sent only for a new user, and it is marked as sent first.
        if (AppPrefs.hasPendingReport()) {
            if (RKApplication.sessionManager!!.isNewUser) {
                AppPrefs.markReportSent()
                Analytics.reportNewUser()
            }
        }
        Navigator.relaunch(this)
    }

    private fun showVersionUpdateDialog() {
        // The event goes out at once; the dialog appears 300 ms later on the main thread.
        EventTracker.sendEvent(EventType.APP_VERSION_UPDATE)
        handler.postDelayed({
            ThreadUtils.runOnMain {

                val builder = AppDialog.AlertDialogBuilder(this@RKMainActivity)
                builder.setTitle(R.string.lit_notice)
                builder.setPositiveButton(R.string.lit_update, DialogInterface.OnClickListener { _, _ -> PermissionHelper.openAppStore(this@RKMainActivity) })

                builder.setMessage(R.string.lit_new_version)
                builder.setCancelable(true)
                builder.create().show()
            }
        }, 300L)
    }

    private fun toggleService() {
        // Checked only while the app is not ready and no connection runs. node_type 1 accepts
        // protocols b and ts, node_type 2 accepts f and g, and other types accept any protocol.
        // Example: node_type 2 with protocol b opens the plans dialog and stops. No node status
        // returns at once.
        if (!RKApplication.instance!!.isAppReady && !connectedFlag) {
            val nodeStatus = getNodeStatus() ?: return
            if (nodeStatus.has("node_type")) {
                val nodeType = nodeStatus.getInt("node_type")
                var allowed = false
                if (nodeType == 1) {
                    if (RKApplication.sessionManager!!.protocol == "b") {
                        allowed = true
                    } else if (RKApplication.sessionManager!!.protocol == "ts") {
                        allowed = true
                    }
                } else if (nodeType == 2) {
                    if (RKApplication.sessionManager!!.protocol == "f") {
                        allowed = true
                    } else if (RKApplication.sessionManager!!.protocol == "g") {
                        allowed = true
                    }
                }

                if (!allowed) {
                    val builder = AppDialog.AlertDialogBuilder(this)

                    builder.setMessage(2131624094)
                    builder.setPositiveButton(2131624441, DialogInterface.OnClickListener { _, _ -> Navigator.openPlans(this@RKMainActivity) })

                    builder.create().show()
                    return
                }
            }

        }

        // Taps during a stop are ignored.
        if (stopping) return

        // 判断点击频率
        if (System.currentTimeMillis() - lastToggleTime < 1000) return
        lastToggleTime = System.currentTimeMillis()

        // 正在连接状态 -> 关闭连接
        if (connectInProgress) {
            // While connecting, a tap cancels: a stopping overlay appears and is removed after
            // 5000 ms, the VPN is stopped, stopping is set, and the LayoutState check is
            // cancelled.
            showLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View, getString(R.string.stopping))
            handler.postDelayed({
                cancelLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout))
            }, 5000L)

            RKApplication.instance!!.coreContext.stopVpn()

            stopping = true

            connectTask?.cancel()

            return
        }

        if (connectedFlag) {

            // Connected: checkPending makes the next connectIfReady skip the node check and set
            // retryCount to 1.
            checkPending = true
            disconnectVpn()

        } else {

            showNoNodeDialog {

                startPending = true

                // Idle with nodes: startPending is set, and connectIfReady runs unless
                // isServiceStarting is set.
                if (!RKApplication.instance!!.isServiceStarting) {
                    connectIfReady()
                }
            }

        }
    }

    private var currentNodesNameText: TextView? = null
    private var guideBlocked = false
    private var lastState = 0
    private var initialized = false
    private var pendingTask: Runnable? = null
    private var refreshRequested = false
    private var started = false
    private val baseOffset: Int = 0
    private val extraOffset: Int = 0

    private fun getCountryName(ref: JSONObject? = getNodeStatus()): String = ref?.getString("country_name").orEmpty()

    private fun showStep1Guide() = showMainGuide(1)

    private fun showStep2Guide() = showMainGuide(2)

    private fun showStep3Guide() = showMainGuide(3)

    private fun showMainGuide(step: Int) {
        // Runs only when the session's step equals this step.
        if (!isGuideStepCurrent(step)) return
        // Needs the main guide already done, no guide block, no account name, and neither an
        // attempt nor a connection. Screen 21014 then opens for a result.
        if (!guideBlocked && (AppPrefs.getBoolean("main-guide", false) && ((RKApplication.sessionManager?.accountName?.length ?: 0) <= 0 && !connectInProgress && !connectedFlag))) {
            val session = RKApplication.sessionManager
            if (session != null) {
                val sess = RKApplication.sessionManager
                session.sessionNote = sess?.sessionNote ?: ""
            }
            Navigator.startForResult(this, 21014)
        }
    }

    /**
     * Accessors that let lambdas, callbacks and other screens reach the activity's private state
     * and actions. Several names differ from the fields they touch, as noted below.
     */
    internal companion object {
        fun getLastState(activity: RKMainActivity) = activity.lastState
        fun setNetworkType(activity: RKMainActivity, type: Int) {
            activity.networkType = type
        }

        /**
         * setLoadingPending and getLoadingPending write and read autoConnectEnabled.
         */
        fun setLoadingPending(activity: RKMainActivity, pending: Boolean) {
            activity.autoConnectEnabled = pending
        }

        fun getStatusMessage(activity: RKMainActivity) = activity.statusMessage

        fun setGuideBlocked(activity: RKMainActivity, blocked: Boolean) {
            activity.guideBlocked = blocked
        }

        /**
         * getNewsText and getNewsIcon return the full home's news text and icon (badgeText and
         * badgeImage).
         */
        fun getNewsText(activity: RKMainActivity) = activity.badgeText

        fun showVersionUpdateDialog(activity: RKMainActivity) = activity.showVersionUpdateDialog()

        fun getNewsIcon(activity: RKMainActivity) = activity.badgeImage

        fun triggerStep3Guide(activity: RKMainActivity) = activity.showStep3Guide()

        fun getLoadingPending(activity: RKMainActivity) = activity.autoConnectEnabled

        fun triggerStep2Guide(activity: RKMainActivity) = activity.showStep2Guide()

        fun getNodeKey(activity: RKMainActivity): String {
            return activity.nodeKey
        }

        fun triggerStep1Guide(activity: RKMainActivity) = activity.showStep1Guide()

        fun getHelpButton(activity: RKMainActivity) = activity.helpButton

        fun triggerShareGuide(activity: RKMainActivity) = activity.showShareGuide()

        fun isAlive(activity: RKMainActivity) = activity.alive

        fun getStarted(activity: RKMainActivity) = activity.started

        fun setRefreshRequested(activity: RKMainActivity, requested: Boolean) {
            activity.refreshRequested = requested
        }

        fun getRefreshRequested(activity: RKMainActivity) = activity.refreshRequested

        fun getNetworkType(activity: RKMainActivity) = activity.networkType

        fun runChecked(activity: RKMainActivity, callback: () -> Unit) = activity.showNoNodeDialog(callback)

        fun triggerRefreshViews(activity: RKMainActivity) = activity.refreshUi()

        fun getHandler(activity: RKMainActivity) = activity.handler

        fun getMainPanel(activity: RKMainActivity) = activity.secondaryPanel

        /**
         * startPendingConnect calls connectIfReady without onlyInit, so all of its checks apply.
         */
        fun startPendingConnect(activity: RKMainActivity) = activity.connectIfReady()

        fun runStopService(activity: RKMainActivity) = activity.stopCoreService()

        fun resetConnection(activity: RKMainActivity) = activity.resetConnection()

        /**
         * getCountrySelectLayout and getBadgeLabel return the trial banner (contentLayout2) and
         * its time text (timeView).
         */
        fun getCountrySelectLayout(activity: RKMainActivity) = activity.contentLayout2

        fun getBadgeLabel(activity: RKMainActivity) = activity.timeView

        fun setGuide(activity: RKMainActivity, guide: GuideBuilder?) {
            activity.guideHelper = guide
        }

        fun getPlacardPanel(activity: RKMainActivity) = activity.placardPanel

        fun isStopping(activity: RKMainActivity) = activity.stopping

        fun setStopping(activity: RKMainActivity, stopping: Boolean) {
            activity.stopping = stopping
        }

        /**
         * restartConnect opens the purchase flow through requireLogin.
         */
        fun restartConnect(activity: RKMainActivity) = activity.requireLogin()

        fun getDrawerLayout(activity: RKMainActivity) = activity.drawerLayout

        fun setDrawerState(activity: RKMainActivity, state: Int) {
            activity.drawerState = state
        }

        fun getDrawerOpenState(activity: RKMainActivity) = activity.drawerOpenState

        fun getDrawerClosedState(activity: RKMainActivity) = activity.drawerClosedState

        fun getOnSuccessCallback(activity: RKMainActivity) = activity.pendingCallback

        fun getOnFailureCallback(activity: RKMainActivity) = activity.onFailureCallback

        /** Every drawer button closes the drawer first. */
        fun closeDrawers(activity: RKMainActivity) = activity.drawerLayout?.closeDrawers()

        fun openAltSharePage(activity: RKMainActivity) = Navigator.openAltSharePage(activity)

        fun openCouponList(activity: RKMainActivity) = Navigator.openCouponList(activity, 28001)

        fun openBindMail(activity: RKMainActivity) = Navigator.openBindMail(activity)

        fun setTimestamp(activity: RKMainActivity, time: Long) {
            activity.lastUpdateTime = time
        }

        fun getStopRequested(activity: RKMainActivity) = activity.stopRequested

        fun setStopRequested(activity: RKMainActivity, requested: Boolean) {
            activity.stopRequested = requested
        }

        fun setLastState(activity: RKMainActivity, index: Int) {
            activity.lastState = index
        }

        fun startConnectAnimation(activity: RKMainActivity, view: View) = activity.startAlphaAnimation(view)

        /**
         * getDotImage returns the full home's connect icon background.
         */
        fun getDotImage(activity: RKMainActivity) = activity.connIconBgView

        /** Flips the lite/full home setting (RKApplication.isUiFlag reads "ui_flag"), then relaunches so the other home is built. */
        fun createSwitchUiRunner(activity: RKMainActivity): () -> Unit = {
            AppPrefs.putBoolean("ui_flag", !RKApplication.instance!!.isUiFlag)
            activity.restartApp()
        }

        fun beginUiSwitch(activity: RKMainActivity) {
            activity.uiSwitchPending = true
        }

        fun clearConnectionState(activity: RKMainActivity) = activity.resetState()
    }

    private fun showShareGuide() {
        // The row index in the drawer list is 2 when logged in; otherwise it is 1 for protocolMode
        // 1 and 2 for other modes. The share button is that row's second child.
        val navIndex = if (RKApplication.sessionManager!!.isLoggedIn) 2 else (if (RKApplication.sessionManager!!.protocolMode == 1) 1 else 2)
        val inflateContainer = (findChildView(R.id.drawer_item_container) as LinearLayout).run {
            getChildAt(navIndex)
        }
        val shareButton = (inflateContainer as LinearLayout).getChildAt(1)
        val rect = IntArray(2)
        // The share button's screen location is taken now and passed to the second step.
        shareButton.getLocationOnScreen(rect)
        val guide = GuideBuilder(this)
        val anchor = findChildView(R.id.ui_btn_share) as LinearLayout
        guide.addStep(anchor) { g: RKGuideView ->
            g.setArrow(ArrowDirection.UP)
            g.setHoldType(HoldType.CIRCLE)
            g.setTextAlign(Paint.Align.RIGHT)
            g.setGravity(GuideGravity.RIGHT)
            g.setText(R.string.guide_share)
            g.setGestureImage(2, Gravity.START)
            g.setButtonListener { }
            // Skipping clears guideHelper, which lets the back key close the drawers again.
            g.setSkipListener { _: View ->
                setGuide(this@RKMainActivity, null)
                Analytics.logEvent("GUIDE_SKIP", "p_share")
            }
        }
        guide.addStep(shareButton) { g: RKGuideView ->
            g.setArrow(ArrowDirection.DOWN)
            g.setTextPosition(48)
            g.setHoldOffsetWidth(50.0f)
            g.setHoldOffsetX(-60.0f)
            g.setLocation(rect)
            g.setTextAlign(Paint.Align.LEFT)
            g.setGravity(GuideGravity.LEFT)
            g.setText(R.string.guide_share2)
            g.setGestureImage(1, Gravity.END)
            g.setButtonListener { _: View ->
                setGuide(this@RKMainActivity, null)
                Analytics.logEvent("GUIDE_OK", "p_back")
            }
            g.setSkipListener { _: View ->
                setGuide(this@RKMainActivity, null)
                Analytics.logEvent("GUIDE_SKIP", "p_back")
            }
        }
        // While guideHelper is set, onKeyDown does not close the drawers on back.
        guideHelper = guide
        guide.show()
    }

    private fun openSettings() {
        Navigator.openSettings(this)
    }

    private fun isGuideStepCurrent(step: Int): Boolean {
        return RKApplication.sessionManager?.step == step
    }

    private fun showPlacards() {
        // guideBlocked stops placards entirely, and the version is not stored either.
        if (guideBlocked) return
        // The placard version is stored even when the panel is already open and nothing new is shown.
        AppPrefs.putString("placards", RKApplication.sessionManager!!.placardVersion)
        val dialog = placardPanel
        // A panel that is already showing is left alone.
        if (dialog != null && dialog.isShowing) {
            return
        }
        if (placardPanel == null) {
            placardPanel = PanelManager(this)
        }

        ApiClient.fetchPlacards { placards: ArrayList<Placard> ->
            handler.post {
                val list = ArrayList<Placard>()
                // Keep placards published within the last three days that were not seen yet
                for (placard in placards) {
                    // A new formatter is made for each placard. The panel shows the kept ones
                    // below.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val publishedAt = dateFormat.parse(placard.placardAt, ParsePosition(0))
                    val shownUntil = Calendar.getInstance()
                    shownUntil.time = Date(publishedAt.time)
                    // This adds three days to the publish time. A placard published on day 10 at
                    // 08:00 stays eligible until day 13 at 08:00.
                    shownUntil.add(Calendar.DATE, 3)
                    val now = Calendar.getInstance()
                    now.time = Date(System.currentTimeMillis())
                    if (shownUntil.after(now)) {
                        val session = RKApplication.sessionManager!!
                        // Placards whose id is in placardsReadList are left out.
                        if (!session.placardsReadList
                                .contains(placard.id)
                        ) {
                            list.add(placard)
                        }
                    }
                }
                if (list.size > 1) {
                    // With "yyyy-MM-dd HH:mm:ss", text order is also time order, so comparing the
                    // strings in reverse puts the newest placard first.
                    list.sortWith(Comparator { first, second -> second.placardAt.compareTo(first.placardAt) })
                }
                val panelManager = getPlacardPanel(this@RKMainActivity)
                if (panelManager != null) {
                    // An empty list is passed to show as well.
                    panelManager.show(list)
                }
            }
        }
    }

    /**
     * Posts the dialog to handler and skips it while stopping. Codes 1 and 2 log a connectivity
     * error, 3 and 4 an availability error. Codes 1 and 3 offer a log report and a node change; 2
     * and 4 offer the log report only. The return value is the result of the post.
     */
    private fun showConnectionError(errorCode: Int): Boolean {
        return handler.post(Runnable {
            if (!isStopping(this)) {
                try {
                    when (errorCode) {
                        1 -> {
                            Analytics.track(
                                AnalyticsEvent.LOG_CONNECT_ERROR_CONNECTIVITY,
                                "close node:" + getNodeStatus()?.getString(JsonKeys.nameKey()) + ", protocol:" + RKApplication.sessionManager!!.protocol
                            )
                            val builder = AppDialog.AlertDialogBuilder(this@RKMainActivity)
                            builder.setMessage(getString(R.string.tips_error_connect_2change))
                            builder.setButton(R.string.button_log_main, DialogInterface.OnClickListener { _, _ ->
                                Navigator.reportLog(this@RKMainActivity)
                            })
                            builder.setButton(R.string.button_change_node, DialogInterface.OnClickListener { _, _ ->
                                Navigator.openNodeList(this@RKMainActivity)
                            })
                            builder.build().show()
                        }
                        2 -> {
                            Analytics.track(
                                AnalyticsEvent.LOG_CONNECT_ERROR_CONNECTIVITY,
                                "open node:" + getNodeStatus()?.getString(JsonKeys.nameKey()) + ", protocol:" + RKApplication.sessionManager!!.protocol
                            )
                            val builder = AppDialog.AlertDialogBuilder(this@RKMainActivity)
                            builder.setMessage(R.string.tips_error_connect_2change_open)
                            builder.setButton(R.string.button_log_main, DialogInterface.OnClickListener { _, _ ->
                                Navigator.reportLog(this@RKMainActivity)
                            })
                            builder.build().show()
                        }
                        3 -> {
                            Analytics.track(
                                AnalyticsEvent.LOG_CONNECT_ERROR_AVAILABILITY,
                                "close node:" + getNodeStatus()?.getString(JsonKeys.nameKey()) + ", protocol:" + RKApplication.sessionManager!!.protocol
                            )
                            val builder = AppDialog.AlertDialogBuilder(this@RKMainActivity)
                            builder.setMessage(getString(R.string.tips_error_connect_notuse))
                            builder.setButton(R.string.button_log_main, DialogInterface.OnClickListener { _, _ ->
                                Navigator.reportLog(this@RKMainActivity)
                            })
                            builder.setButton(R.string.button_change_node, DialogInterface.OnClickListener { _, _ ->
                                Navigator.openNodeList(this@RKMainActivity)
                            })
                            builder.build().show()
                        }
                        4 -> {
                            Analytics.track(
                                AnalyticsEvent.LOG_CONNECT_ERROR_AVAILABILITY,
                                "open node:" + getNodeStatus()?.getString(JsonKeys.nameKey()) + ", protocol:" + RKApplication.sessionManager!!.protocol
                            )
                            val builder = AppDialog.AlertDialogBuilder(this@RKMainActivity)
                            builder.setMessage(getString(R.string.tips_error_connect_notuse_open))
                            builder.setButton(R.string.button_log_main, DialogInterface.OnClickListener { _, _ ->
                                Navigator.reportLog(this@RKMainActivity)
                            })
                            builder.build().show()
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            }
        })
    }

    private fun showRemainingTime() {
        // A remainSeconds above 0 is treated as an end time in epoch seconds, and the seconds left
        // are derived from it. Example: now plus 3600 seconds gives 3600.
        var remainSeconds = RKApplication.sessionManager!!.remainSeconds
        var remainLong = "---"
        val remainShort: String
        if (remainSeconds > 0) {
            remainSeconds = ((remainSeconds * 1000L - System.currentTimeMillis()) / 1000).toInt()
            remainShort = DensityUtils.formatShort(remainSeconds)
            remainLong = DensityUtils.formatLong(remainSeconds, this)
        } else {
            remainShort = "---"
        }
        val formatShort = DensityUtils.formatShort(
            RKApplication.sessionManager!!.totalSeconds
        )
        val formatLong = DensityUtils.formatLong(
            RKApplication.sessionManager!!.totalSeconds, this
        )
        // The default message shows the total only.
        var message = getString(R.string.traffic_total) + formatShort + " \r\n" + getString(R.string.traffic_total_size) + formatLong
        // When the long total and long remaining texts match, only the remaining lines are shown.
        // Otherwise a nonzero remainSeconds shows both the remaining and the total detail, and 0
        // keeps the total only. A value of 0 or less leaves the remaining texts as "---".
        if (formatLong == remainLong) {
            message = getString(R.string.traffic_remaining) + remainShort + " \r\n" + getString(
                R.string.traffic_remaining_size
            ) + remainLong
        } else if (remainSeconds != 0) {
            message = getString(R.string.traffic_remaining) + remainShort + " \r\n" + getString(R.string.traffic_remaining_size) + remainLong + "\r\n\r\n" + getString(
                R.string.traffic_total_detail
            ) + formatShort + " \r\n" + getString(R.string.traffic_total_detail_size) + formatLong
        }
        val builder = AppDialog.AlertDialogBuilder(this)
        builder.setTitle(R.string.title_traffic)
        builder.setMessage(message)
        builder.setStyle(3)
        builder.build().show()
    }

    private fun promptPermission() {
        Navigator.requestPermission(this)
    }

    private fun promptStartup() {
        // Shown only on first run, when the session needs startup and the activity is not
        // finishing. First run is marked done before the dialog appears.
        if (AppPrefs.isFirstRun && RKApplication.sessionManager!!.isStartupNeeded && !isFinishing) {
            AppPrefs.markFirstRunDone()
            val builder = AppDialog.AlertDialogBuilder(this)
            builder.setMessage(R.string.newUserHint)
            builder.setButton(R.string.go_go_go, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // The button opens the purchase flow.
                    restartConnect(this@RKMainActivity)
                }
            })
            builder.build().show()
        }
    }

    private fun reconnect() {
        // Clears the attempt flags, sets startPending and, when not connected, shows state 4.
        resetState()
        setStartPending()
        if (!connectedFlag) {
            applyDisplayMode(4)
        }
    }

    private fun showDesktopGuide() {
        val open: () -> Unit = {
            Analytics.reset()
            Analytics.track(AnalyticsEvent.MODULE_DESKTOP)
            Navigator.openDesktop(this)
        }
        // protocolMode 1 shows the renew dialog first (type 2), which opens the desktop page only
        // when cancelled. Other modes open the page directly.
        if (RKApplication.sessionManager!!.protocolMode == 1) {
            showConfirmDialog(2, open)
        } else {
            open()
        }
    }

    private var otherTask: Runnable?= null
    private var isUserStopped = false
    private var isCoreRunning = false
    private var coreInitialized = false
    private var autoNodeIndex = 0
    private var layoutState: LayoutState? = null
    private var lastConnectInfo: JSONObject? = null

    /**
     * Stops the pulse animator and the fade animation and clears the view's own animation, before
     * a new alpha animation starts.
     */
    private fun cancelAnimations(view: View?){
        animator?.cancel()
        fadeAnimation?.cancel()
        view?.clearAnimation()
    }

    private fun startAlphaAnimation(view: View?) {
        cancelAnimations(view)
        val origin = if (view != null) view.alpha else 0f
        // Target alpha: an origin within 0.3 of 0.5 moves up by 0.2 when below 0.4 and down by 0.3
        // from 0.4 on; any other origin goes to 0.5. Examples: 1.0 gives 0.5, 0.3 gives 0.5, and
        // 0.6 gives 0.3.
        val result =
            if (abs(0.5f - origin) < 0.3f) (if (origin < 0.4f) origin + 0.2f else if (origin >= 0.4f) origin -0.3f else 0.5f) else 0.5f
        animator = ValueAnimator.ofFloat(origin, result)
        animator?.addUpdateListener(AlphaUpdateListener(view))
        animator?.setDuration(500)
        // Reverses every 500 ms without end until cancelAnimations cancels the animator.
        animator?.setRepeatMode(ValueAnimator.REVERSE)
        animator?.setRepeatCount(ValueAnimator.INFINITE)
        animator?.start()
        // Where the layout has home_btn_conn_animation_lite, its scale animation starts too.
        findViewById<RKMainScaleAnimation>(R.id.home_btn_conn_animation_lite)?.start()
    }

    private fun showMainOrGuide() {
        if (RKApplication.sessionManager!!.startMode != 1) {
            refreshUi()
        } else {
            Navigator.openStartPage(this)
        }
    }

    private fun postConnectResult() {
        handler.postDelayed({
            // The result is replayed through onActivityResult with request code 27004 and
            // RESULT_OK, 100 ms later on the main looper.
            onActivityResult(27004, RESULT_OK, null)
        }, 100L)
    }

    private fun openProfile() {
        Navigator.openUserCenter(this)
    }

    private fun stopCoreService(skipReport: Boolean = false) {
        // Does nothing unless the last core report said running (isCoreRunning). Otherwise the
        // flags drop, the LayoutState is released, and the VPN is stopped. Unless skipReport is
        // set, a report request follows.
        if (isCoreRunning) {
            connectedFlag = false
            RKApplication.instance!!.isVpnRunning = false
            layoutState?.release()
            layoutState = null
            RKApplication.instance!!.coreContext.stopVpn()
            if (!skipReport) {
                if (RKApplication.instance!!.isVpnRunning) {
                    ApiClient.reportConnection(ConnectionStats.report) { _, _ -> }
                } else {
                    ApiClient.reportConnectFailure(lastConnectInfo) { _, _ -> }
                }
            }
        }
    }

    private fun checkSession(silent: Boolean = false) {
        // The node list and the session check go out together. The node list answer always ends in
        // refreshUi.
        ApiClient.fetchNodes(this) { _, _ ->
            onNodesLoaded()
        }
        ApiClient.verifySession(this) { code, res ->
            if (code == 200) {
                // On success the retry count is reset, the account views are redrawn, and a
                // pending notice is shown once, followed by the version-check and launch events.
                RKApplication.sessionManager!!.sessionRetryCount = 0
                onSessionVerified()
                if (RKApplication.sessionManager!!.hasPendingNotice) {
                    RKApplication.sessionManager!!.hasPendingNotice = false
                    showPendingNotice()
                }
                EventTracker.sendEvent(EventType.CHECK_APP_VERSION)
                EventTracker.sendEvent(EventType.SHOW_OP_LAUNCH)
            } else if (code != 0 && !silent) {
                // Reached only for a nonzero code when not silent.
                ThreadUtils.runInBackground {
                    val json = ThreadUtils.parseJsonObject(res)
                    val errCode = json?.optInt("errCode", 0) ?: 0
                    // 3305..3306: session invalid
                    if (3305 > errCode || 3306 < errCode) {
                        showError(res)
                        // An errCode outside 3305..3306 shows the error. A 404 also stops the core
                        // and, after 1000 ms, clears the token and opens login.
                        if (code == 404) {
                            handler.post {
                                stopCoreService()
                            }
                            handler.postDelayed({
                                AppPrefs.token = ""
                                Navigator.openLogin(this)
                            }, 1000L)
                        }
                    } else {
                        // For errCode 3305 or 3306: while sessionRetryCount is 5 or less, it is
                        // raised by one, the message is toasted, the core is stopped, and login
                        // opens after 1000 ms. From 6 on, nothing visible happens. Example: a
                        // count of 0 becomes 1 and the user is logged out.
                        if (RKApplication.sessionManager!!.sessionRetryCount > 5) {
                            handler.postDelayed({ }, 300L)
                        } else {
                            val session = RKApplication.sessionManager!!
                            session.sessionRetryCount = session.sessionRetryCount + 1
                            val message = json?.optString("errMsg", null) ?: getString(R.string.tip_sessioninvalid)
                            showToast(message)
                            handler.post {
                                stopCoreService()
                            }
                            handler.postDelayed({
                                AppPrefs.token = ""
                                Navigator.openLogin(this)
                            }, 1000L)
                        }
                    }
                }
            }
        }
    }

    private fun autoConnectIfNeeded() {
        // Auto-connect runs only when the core is not running, the session allows it, no attempt
        // is running, and isUserStopped is false.
        if (isCoreRunning) {
            return
        }
        if (!RKApplication.sessionManager!!.isAutoConnect) {
            return
        }
        if (connectInProgress) {
            return
        }
        if (isUserStopped) {
            return
        }
        startConnectFlow()
    }

    private fun openHelp() {
        Navigator.openHelp(this)
    }

    private fun logout() {
        // The core is stopped before the user data is cleared.
        stopCoreService()
        Analytics.reset()
        RKApplication.sessionManager!!.clearUser {
            // wait up to about 5 seconds for the connection state to reach 4
            var i = 0
            // At most 51 checks, 100 ms apart.
            while (connectionState != 4 && i <= 50) {
                Thread.sleep(100L)
                i++
            }
            LoadingHelper.showLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View)
            ApiClient.logout { code, s ->
                LoadingHelper.hideLoading(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View)
                if (200 > code || 300 < code) {
                    if (code == 0) {
                        showToastRes(R.string.lit_request_failed)
                    } else {
                        showError(s)
                    }
                } else {
                    // A 2xx logout clears the token and opens login for result 23002. Codes 200 to
                    // 300 count as success, as elsewhere.
                    AppPrefs.token = ""
                    Navigator.openLogin(this, 23002)
                }
            }
        }
    }

    private fun connectNextNode(): Boolean {
        // Acts only with autoRetryMode 1. Each call connects the next node in autoNodes. With 3
        // nodes, the first three calls connect nodes 0, 1 and 2, and the fourth marks the list as
        // used up.
        if (RKApplication.sessionManager!!.autoRetryMode() != 1) {
            return false
        }
        val autoNodes = RKApplication.sessionManager!!.autoNodes
        val report = RKApplication.sessionManager!!.nodeReport
        val size = autoNodes.size
        if (report != null) {
            ThreadUtils.runInBackground {
                ErrorLogger.log("auto nodes: ${autoNodes.size}, report: ${report.length()}")
            }
        }
        if (size > 0 && autoNodeIndex < size) {
            connectNode(autoNodes[autoNodeIndex])
            autoNodeIndex++
            return true
        }
        // Once the list is used up, isAutoNodesFinished makes connectIfReady and startSmartConnect
        // end their attempts. An empty list triggers a node reload; a non-empty one shows the
        // no-network toast.
        if (size <= autoNodeIndex) {
            isAutoNodesFinished = true
            layoutState?.release()
            ConnectionStats.clear()
            if (size == 0) {
                showLoading()
                ApiClient.fetchNodes(this) { code, _ ->
                    if (code <= 0) {
                        showToastRes(R.string.lit_request_failed)
                    }
                    cancelLoading()
                }
            } else {
                showToastRes(R.string.lit_no_network)
            }
        }
        return false
    }

    private fun handleAppData() {
        // Without app data the start page opens. With it, the UI, the account block, the node view
        // and the core are refreshed on handler.
        val flag = RKApplication.sessionManager!!.isAppDataReady
        val onReady = {
            handler.post {
                cancelLoading()
                refreshUi()
                refreshAccountView()
                refreshNodeView()
                loadAds {
                    showAds()
                }
                // reloadCore does nothing until coreInitialized is set.
                reloadCore()
            }
        }
        if (!flag) {
            ErrorLogger.log("handleAppData  flag: $flag")
            Navigator.openStartPage(this)
        } else {
            onReady()
        }
    }

    private fun reloadCore() {
        if (coreInitialized) {
            try {
                RKApplication.instance!!.coreContext.reload()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
    }

    private fun hasNewVersion(): Boolean {
        // True only when the latest version code is positive and above the app's own.
        if (RKApplication.sessionManager!!.latestVersionCode > ApiClient.versionCode) {
            if (RKApplication.sessionManager!!.latestVersionCode > 0) {
                return true
            }
        }
        return false
    }

    private fun updateUserRedPoint(): Boolean {
        val readVersion = AppPrefs.readCardVersion
        val cardVersion = RKApplication.sessionManager?.userCardVersion ?: 0
        // The dots show while the read card version is below a positive card version. Example:
        // read 3 and card 5 show them; card 0 hides them.
        if (readVersion < cardVersion && cardVersion > 0) {
            handler.post {
                userRedPoint?.visibility = View.VISIBLE
                findViewById<View>(R.id.user_card_rp)?.visibility = View.VISIBLE
            }
            return true
        }
        handler.post {
            userRedPoint?.visibility = View.INVISIBLE
            findViewById<View>(R.id.user_card_rp)?.visibility = View.INVISIBLE
        }
        return false
    }

    private fun initDrawerMenu() {
        // Created first in onCreate, because onDismissCallback and setupDrawerItems use it.
        drawerMenu = DrawerMenu()
    }

    private var connIconBgView: ImageView? = null
    private var connectedKeepAlive: ValueAnimator? = null
    private val colorDisconnected: Int = 0
    /**
     * Assigned in initViews and used by setupHome and setupDrawer to inflate the homes and the
     * drawer panel.
     */
    private lateinit var layoutInflater: LayoutInflater

    private fun setupDrawerItems() {
        val itemList = DrawerItemList()

        // The switch-to-lite item exists only in the full home. Promoters get the promoter item;
        // other users, except userType 1, get the invitation-code item.
        if (!RKApplication.instance!!.isUiFlag) {
            itemList.addItem("icon_switch", "drawer_switch_lite", this::switchUI)
        }

        itemList.addItem("icon_desktop", "drawer_computer", this::goShareDesktopClient)

        if (ApiClient.isPromoter) {
            itemList.addItem("icon_agent", "drawer_promoter", this::enterPromoter)
        } else {
            if (RKApplication.sessionManager!!.userType != 1) {
                itemList.addItem("icon_invite", "drawer_enter_invitation_code") {
                    Navigator.openInvitationCodePage(this, 29002)
                }
            }
        }
        itemList.addItem("icon_setting", "drawer_preference", this::goPreference)
        itemList.addItem("icon_backgroup", "drawer_permission_checker", this::gotoPermissionActivity)
        itemList.addItem("icon_faq", "help_feedback", this::gotoFAQActivity)
        itemList.addItem("icon_question", "drawer_bug", false, this::gotoFeedback)
        itemList.addItem("icon_about", "drawer_aboutus", this::showAboutUs)
        // userType 1 gets neither the divider nor the sign-out item.
        if (RKApplication.sessionManager!!.userType != 1) {
            itemList.addDivider("", "")
            itemList.addItem("icon_signout", "drawer_out", this::gotoSignOut)
        }
        // Installs the list on drawer_item_container on handler. setupExtraViews calls this twice,
        // the second time after the user info has arrived.
        handler.post {
            drawerMenu.items = itemList
            drawerMenu.container = drawer_item_container
            drawerMenu.attachActivity(this)
            val itemObserver = object : DrawerMenu.OnItemClickListener {
                override fun onItemClick(flag: String) {
                    // These items keep the drawer open; all others close it after a short delay
                    when (flag) {
                        "drawer_switch_lite" -> return
                        "drawer_switch_advanced" -> return
                        "drawer_bug" -> return
                        "drawer_out" -> return
                    }

                    // Other items close the drawer 500 ms after the tap.
                    handler.postDelayed({
                        drawerLayout?.closeDrawers()
                    }, 500)
                }

            }
            drawerMenu.setOnItemClickListener(itemObserver)
            drawerMenu.refresh()
        }
    }

    private fun initViews() {
        // setContentView runs before the synthetic view properties below are read.
        setContentView(R.layout.activity_main)

        layoutInflater = LayoutInflater.from(this)
        drawerItemHost = activity_drawer_parent
        homeContainer = activity_parent
        // mParentView points at the home container as well.
        mParentView = homeContainer
    }

    /**
     * Binds the views the click listeners, the trial banner, refreshUi and the guides use that no
     * other step looks up (absent ones stay null), then gives the settings button its screen, builds
     * the drawer list and gives the lite connect button its toggle.
     */
    private fun setupExtraViews() {
        titleView = findChildView(R.id.main_title) as TextView?
        flagView = findChildView(R.id.current_region_flag) as ImageView?
        regionText = findChildView(R.id.current_region) as TextView?
        countryFlag = findChildView(R.id.main_country_flag) as ImageView?
        nodeCountText = findChildView(R.id.main_node_count) as TextView?
        transportButton = findChildView(R.id.main_transport) as Button?
        regionButton = findChildView(R.id.main_region_button) as ImageButton?
        faqButton = findChildView(R.id.main_faq_button) as ImageButton?
        actionButton = findChildView(R.id.main_region_select) as Button?
        disconnectButton = findChildView(R.id.main_disconnect) as Button?
        menuButton = findChildView(R.id.main_menu_button) as ImageButton?
        helpButton = findChildView(R.id.main_help_button) as Button?
        settingsButton = findChildView(R.id.main_settings_button) as ImageButton?
        headerLayout = findChildView(R.id.main_header) as RelativeLayout?
        contentLayout2 = findChildView(R.id.main_trial_banner) as LinearLayout?
        timeView = findChildView(R.id.main_trial_time) as TextView?
        settingsButton?.setOnClickListener { openSettings() }
        setupDrawerItems()
        // A fresh start has no user info yet (the promoter row reads it): the rows are chosen again once it came.
        ApiClient.refreshUserInfo(this) { _, _ -> handler.post { setupDrawerItems() } }
        connectIconButton?.setOnClickListener { toggleService() }
    }

    /** The startup work onCreate hands over once the views are bound. */
    private fun completeSetup() {
        // The event listeners go first: onCreate sends SHOW_OP_LAUNCH right after this.
        setupEvents()
        // The remaining steps follow once the listeners are in place: data refresh, session check,
        // monitor, live timer, and initial load.
        handleAppData()
        checkSession()
        setupConnectionMonitor()
        startLiveTimer()
        scheduleInitialLoad()
    }

    // SHOW_OP_* events: the placards, the main guide once, the first-run hint.
    private fun showOPActive() = updatePlacards()

    private fun showOPOnce() = showGuideOnce { }

    private fun showOPLaunch() = promptStartup()

    private fun findCachedView(id: Int) = findChildView(id)

    private fun findCachedViewById(id: Int) = findChildView(id)

    private fun showToast(res: Int) = showToastRes(res)

    private fun showError(s: String) = showErrMsg(s)

    private fun showTransition(view: View) = showLoading(view)

    /** The current node's JSON, as updateStatusPanel stored it; null before a node is chosen. */
    fun getNodeStatus(): JSONObject? = configJson

    /** The current lite-mode node's name, for when there is no node status. */
    private fun nodeNameOf(): String = NodeManager.currentNode()?.displayName() ?: ""

    /**
     * True while startSmartConnect's check runs.
     */
    private fun checkBusy() = busy

    /** Hands a connection state (1 connecting, 2 connected, 4 stopped) to the state handler of the home in use, on the main thread. */
    private fun setConnectState(state: Int) = ThreadUtils.runOnMain {
        if (RKApplication.instance!!.isUiFlag) onConnectStateChanged(state) else onItemSelected(state)
    }

    private fun updateConnectState(state: Int) = setConnectState(state)

    private fun applyDisplayMode(state: Int) = setConnectState(state)

    private fun refreshTabState() = setConnectState(4)

    private fun updateStatusText(state: Int) = scheduleStatusUpdate(state)

    private fun runNodeSwitch(state: Int, text: String) = scheduleStatusUpdate(state, text)

    /** Shows what the VPN reports: running (the attempt holds, so a tap stops it), or stopped (the attempt ends). */
    private fun onCoreState(state: Int) {
        // isCoreRunning and connectedFlag are true only for state 2.
        isCoreRunning = state == 2
        connectedFlag = isCoreRunning
        if (state == 2) {
            RKApplication.instance!!.isVpnRunning = true
            setActive(true)
            setConnectState(2)
        } else if (state == 4) {
            RKApplication.instance!!.isVpnRunning = false
            resetConnection()
        }
    }

    /** Ends a connection attempt: the connection flags are cleared and the stopped state is shown. */
    private fun resetConnection() {
        resetState()
        setActive(false)
        RKApplication.instance!!.mainPending = false
        setConnectState(4)
    }

    /**
     * connectInProgress is the flag that connectIfReady, toggleService and autoConnectIfNeeded
     * read.
     */
    private fun setActive(value: Boolean) {
        connectInProgress = value
    }

    private fun setStartPending() {
        startPending = true
    }

    /**
     * Setting onlyInit to true skips the interval, enablement, busy and purchase checks, but not
     * the network or active checks.
     */
    private fun tryConnect() = connectIfReady(true)

    private fun startConnectFlow() {
        connectIfReady()
    }

    private fun launchPrimaryFlow() {
        connectIfReady()
    }

    private fun connectNode() {
        connectIfReady()
    }

    /** Makes the node the session's current one and connects to it. */
    private fun connectNode(node: JSONObject) {
        // The node id goes to the session and the node to configJson and the stored prefs, then a
        // request skips the user checks.
        RKApplication.sessionManager!!.currentNode = node.optString(JsonKeys.nodeIdKey())
        updateStatusPanel(node)
        connectIfReady(true)
    }

    /**
     * With skipReport set to true, the core stops without the report request.
     */
    private fun disconnectVpn(skipReport: Boolean = false) = stopCoreService(skipReport)

    private fun disconnectNode() = stopCoreService()

    private fun runDisconnectCheck() = disconnectVpn()

    private fun scheduleResultRefresh() {
        handler.postDelayed({ connectIfReady() }, 200)
    }

    /** Reconnects to the region picked in the region list. */
    private fun connectToSelectedCountry() {
        disconnectVpn()
        handler.postDelayed({ connectIfReady() }, 200)
    }

    private fun shutdownServices() {
        stopCoreService()
        finish()
    }

    /** Takes the node config and asks for the VPN permission; the 27004 result starts the VPN (and clears isVpnRunning again when it cannot). */
    private fun fetchConfig() = handler.post {
        // nodeConfig is cleared so that obtainNodeConfig reads the config that updateStatusPanel
        // last stored.
        nodeConfig = null
        obtainNodeConfig()
        RKApplication.instance!!.isVpnRunning = true
        // isVpnRunning is set before the permission answer arrives. VpnService.prepare returns
        // null when the permission is already granted.
        val intent = VpnService.prepare(this)
        // Without a permission screen, the result is replayed as 27004 with RESULT_OK.
        if (intent != null) startActivityForResult(intent, 27004) else postConnectResult()
    }

    /** True when the account has to buy or renew before it may connect: no membership and no trial time left. */
    private fun hasPendingUpdate() = !RKApplication.sessionManager!!.isMember && RKApplication.sessionManager!!.trialRemaining() <= 0

    /**
     * Codes 1 or 2 come from a -1001 refusal, and 3 or 4 from the smart-connect check.
     * showConnectionError turns them into dialogs.
     */
    private fun checkNodeAvailable(code: Int) = showConnectionError(code)

    /**
     * Valid means the config has a node id that the session lists; a null config is invalid.
     * Example: node id "7" missing from the list is invalid.
     */
    private fun isNodeConfigValid(config: JSONObject? = nodeConfig): Boolean = config?.has(JsonKeys.nodeIdKey()) == true && isNodeAvailable(config.getString(JsonKeys.nodeIdKey()))

    private fun isNodeAvailable(id: String) = RKApplication.sessionManager!!.getNodeById(id) != null

    /** Forgets the chosen node: the cached configs and the stored one. */
    private fun resetNodeSelection() {
        // All three are cleared together; if AppPrefs.panelConfig were kept, obtainNodeConfig
        // would restore the old node from it.
        nodeConfig = null
        configJson = null
        AppPrefs.panelConfig = ""
    }

    private fun showAlertRes(res: Int) {
        val builder = AppDialog.AlertDialogBuilder(this)
        builder.setMessage(res)
        builder.setPositiveButton(R.string.btn_ok, DialogInterface.OnClickListener { _, _ -> })
        builder.create().show()
    }

    private fun showRateDialog() {
        val builder = AppDialog.AlertDialogBuilder(this)
        builder.setMessage(R.string.rate_app_message)
        builder.setPositiveButton(R.string.rate_app_button, DialogInterface.OnClickListener { _, _ -> PermissionHelper.openAppStore(this) })
        builder.setCancelable(true)
        builder.create().show()
    }

    private fun requestLatestVersion(cb: (Int, String) -> Unit) = ApiClient.fetchLatestVersion(this, cb)

    private fun finishVersionCheck() {
        // Only marks the version check as done.
        appVersionChecked = true
    }

    /**
     * When the session time is up, the core is stopped and renew dialog type 1 is shown.
     */
    private fun onSessionExpired() {
        stopCoreService()
        showRenewDialog(1) {}
    }

    private fun runAfterConnect() = moveToBackground()

    private fun setupViews() = refreshUi()

    private fun startServices() = startLogService()

    private fun continueStartup() = handleAppData()

    private fun refreshHome() = refreshUi()

    private fun onNodesLoaded() = refreshUi()

    private fun refreshNodeView() = loadNodeInfo()

    private fun updateUIPanel() = scheduleStatusRefresh()

    /**
     * The lite home redraws its region and tag; the full home redraws its node views.
     */
    private fun updateUICountry() = if (RKApplication.instance!!.isUiFlag) updateRegionAndTag() else refreshUi()

    /** The account's state came: its views (title, trial banner, drawer) are drawn again. */
    private fun onSessionVerified() = handler.post { onDismissCallback() }

    private fun refreshAccountView() = onDataLoaded()

    private fun onMemberActivated() = onDataLoaded()

    /** Redraws the drawer's account block from the session; no request, as it runs after every node load. */
    private fun refreshSessionState() = onDataLoaded()

    private fun showPendingNotice() = handler.post { showNodeErrorDialog() }

    private fun refreshDrawerContent() = drawerMenu.refresh()

    private val sideMenuButton get() = userIconButton

    /**
     * The placard buttons open the placard screen.
     */
    private fun runConnectCheck() = Navigator.openPlacards(this)

    /** No ad source exists: the callback runs at once and there is nothing to show. */
    private fun loadAds(onLoaded: () -> Unit) = onLoaded()

    private fun showAds() {}

    private fun startConnectingAnimation(view: View) = startAlphaAnimation(view)

    private fun showConnectedAnimation(view: View) = fadeInView(view)

    private fun handleTap(view: View) = fadeInView(view)

    private fun cancelFade(view: View?) = cancelAnimations(view)

    // Drawer list actions (setupDrawerItems).
    private fun switchUI() = showSwitchUiTips()

    private fun goShareDesktopClient() = showDesktopGuide()

    private fun enterPromoter() = Navigator.openPromoterCenter(this)

    private fun goPreference() = openSettings()

    private fun gotoPermissionActivity() = promptPermission()

    private fun gotoFAQActivity() = openFaq()

    private fun gotoFeedback() = Navigator.openCustomerService(this)

    private fun showAboutUs() = openAbout()

    private fun gotoSignOut() = logout()

    // Called from other screens.

    /** Reloads the current node and refreshes the status panel; the node tabs call it before reading the nodes. */
    fun refreshNodeStatus() {
        loadNodeInfo()
        scheduleStatusRefresh()
    }

    /** Re-checks the session, which refreshes the account and plan views. */
    fun recheckSession() = checkSession(true)

    /** Offers the update when a newer version exists; otherwise, when asked to, says the app is up to date. */
    fun checkForUpdate(isMustDialog: Boolean) {
        if (hasNewVersion()) {
            showVersionUpdateDialog()
        } else if (isMustDialog) {
            showToastRes(R.string.version_is_latest)
        }
    }

    fun showConfirmDialog(type: Int, cb: () -> Unit) = showRenewDialog(type, cb)

    /** Opens the QR-code scanner; asks for the camera first (base routes 27005 to PermissionHelper). */
    fun startScanActivity() {
        // Without the camera permission, the request uses code 27005. The scanner opens here only
        // when the permission is already granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 27005)
        } else {
            Navigator.openScanner(this)
        }
    }
}

/**
 * startAlphaAnimation attaches one of these to its animator, so each animated value becomes the
 * view's alpha. With a null view, the updates are ignored.
 */
private class AlphaUpdateListener(private val targetView: View?) :
    ValueAnimator.AnimatorUpdateListener {
    /**
     * onAnimationUpdate 在动画更新时被调用，用于更新视图的透明度。
     * @param animation ValueAnimator类型，代表动画对象。
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // 检查目标视图是否已设置，如果已设置，则更新其透明度。
        if(targetView!=null){
            targetView.setAlpha(animation.animatedValue as Float)
        } }
}
