package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.support.v4.widget.DrawerLayout
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.ApiClient
import net.s17s.s17ray.core.ConnectionMonitor
import net.s17s.s17ray.guide.GuideBuilder
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.LayoutState
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.view.animation.RKMainScaleAnimation
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.secondary.DrawerMenu
import net.s17s.s17ray.view.secondary.PanelManager
import net.s17s.s17ray.view.secondary.SecondaryPanel
import org.json.JSONObject
import java.util.TimerTask

class RKMainActivity : RKActivityBase() {

    /**
     * Passes the currently active network to the callback whenever the receiver fires.
     */
    class RKNetworkChangeReceiver(private val callback: (NetworkInfo?) -> Unit) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = manager.activeNetworkInfo
            callback(info)
        }
    }

    private var isPaused: Boolean = false
    private var lockView: ImageView? = null
    private var busy: Boolean = false
    private var badgeText: TextView? = null
    private var appVersionChecked: Boolean = false
    private var isDataLoaded = false
    private var drawerPanel: PanelManager? = null
    private var activityResultHandler: ConnectionMonitor? = null
    private var connectTask: LayoutState? = null
    private var isRetryPending: Boolean = false
    private var closing: Boolean = false
    private var running: Boolean = false
    private var position = 0
    private var refreshRunnable: Runnable? = null
    private var pendingAction: Runnable? = null
    private var endTime = 0L
    private var liveTask: TimerTask? = null
    private var networkReceiver: RKNetworkChangeReceiver? = null
    private var busy2: Boolean = false
    private var running2: Boolean = false
    private var guideHelper: GuideBuilder? = null
    private var secondaryPanel: SecondaryPanel? = null
    private var actionButton: Button? = null
    private var isUpdatingNode: Boolean = false
    private var isInitialized: Boolean = false
    private var currentNodeInfo: JSONObject? = null
    private var actionButton2: Button? = null
    private var timeView: TextView? = null
    private var closeButton: ImageButton? = null
    private var closeButton2: ImageButton? = null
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
    private var autoConnectEnabled = false
    private var countrySelectText: TextView? = null
    private var homeLayout: RelativeLayout? = null
    private var animator: ValueAnimator? = null
    private var connectImage: ImageView? = null
    private var fadeAnimation: AlphaAnimation? = null
    private var statusText: TextView? = null
    private var badgeImage: ImageView? = null
    private var connectInProgress = false
    private var contentLayout2: LinearLayout? = null
    private var startTime = 0L
    private var regionText: TextView? = null
    private var drawerMenu: DrawerMenu? = null
    private var openButton: Button? = null
    private var activityPanel: RKActivityPanel? = null

    private val backKeyCode = 1
    private val defaultState = 2
    private val nodeKey = "H"
    private val handler2 = Handler()
    private var connectionState: Int = defaultState
    private var focusHandled: Boolean = true
    private var lastClickTime3 = System.currentTimeMillis()
    private var destroyed: Boolean = true
    private var currentNode: String? = "f"
    private var currentConfig: String? = ""
    private var currentPage: Int = -2

    // Only one main activity is kept: the previous one is finished and this one is registered.
    init {
        // This runs during construction, so the session must already exist or !! throws. The old
        // activity is finished before this one is registered.
        RKApplication.getSession()!!.getMainActivity()?.finish()
        RKApplication.getSession()!!.setMainActivity(this)
    }

    private var onDataLoaded: () -> Unit = {}
    private var onLeftDrawerReset: () -> Unit = {}
    /**
     * The callbacks are read when this runs, so later reassignment of onDataLoaded or
     * onLeftDrawerReset takes effect. onDataLoaded always runs first.
     */
    private var pendingCallback: () -> Unit = { onDataLoaded(); onLeftDrawerReset() }
    private var onDismissCallback: () -> Unit = {}
    private var onItemSelected: (Int?) -> Unit = {}

    private fun fadeInView(view: View?) {
        cancelAnimations(view)
        // The animation starts from the view's current alpha, or 0.2 when the view is null, and
        // reaches 1 over 300 ms. Earlier animations are cancelled first so two animators do not
        // set alpha at once.
        val animator = ValueAnimator.ofFloat(view?.alpha ?: .2f, 1f)
        animator.addUpdateListener {
            view?.alpha = it.animatedValue as Float
        }
        animator.duration = 300
        animator.start()
        val lite = findViewById<RKMainScaleAnimation>(R.id.home_btn_conn_animation_lite)
        lite?.setFullyVisible(true)
    }

    private fun setupConnectionMonitor() {
        if (ApiClient.isMonitorEnabled()) {
            // The monitor exists only when enabled. On success, loading is hidden and state is
            // reloaded; on failure, loading is hidden and only a toast is shown.
            activityResultHandler = ConnectionMonitor(this, handler2)
            activityResultHandler?.start()
            activityResultHandler?.setListener(object : ConnectionMonitor.Listener {
                override fun onStart() {
                    val layout: RelativeLayout? = findViewById(R.id.rk_parent_layout)
                    LoadingHelper.showLoading(layout as View)
                }

                override fun onSuccess() {
                    val layout: RelativeLayout? = findViewById(R.id.rk_parent_layout)
                    LoadingHelper.hideLoading(layout as View)
                    showToast(2131624330)
                    reloadState()
                }

                override fun onFailure() {
                    val layout: RelativeLayout? = findViewById(R.id.rk_parent_layout)
                    LoadingHelper.hideLoading(layout as View)
                    showToast(2131624329)
                }
            })
        }
    }

    private fun scheduleStatusRefresh() {
        // Drop a refresh that is still pending before posting a new one.
        refreshRunnable?.let { handler2.removeCallbacks(it) }
        refreshRunnable = Runnable {
            ApiService.runInBackground {
                val descList = activityPanel?.descViewList
                // Fewer than four description views means nothing is written; the first four are
                // assumed to be TextViews.
                if (descList != null && descList.size >= 4) {
                    (descList[0] as TextView).text = if (RKApplication.getSession()!!.getSessionType() == 1) {
                        // For session type 1, the node name goes on a second line unless
                        // connectionState is 4. nodeNameOf() is used only when there is no node
                        // status.
                        getString(2131624189) +
                            if (connectionState == 4) "" else "\n" + (getNodeStatus()?.getString("name") ?: nodeNameOf())
                    } else {
                        (getNodeStatus()?.getString("name") ?: nodeNameOf())
                    }
                    (descList[1] as TextView).text = when (RKApplication.getSession()!!.getTransport()) {
                        "b" -> getString(2131624312)
                        "g" -> getString(2131624316)
                        "ts" -> getString(2131624319)
                        else -> getString(2131624314)
                    }
                    (descList[2] as TextView).text = if (RKApplication.getSession()!!.getRoutingMode() == "ROUTING_GLOBLA") {
                        getString(2131624348)
                    } else {
                        getString(2131624346)
                    }

                    (descList[3] as TextView).text = run {
                        var desc = RKApplication.getSession()!!.getNodeDesc()
                        // The node description is shown only when the language is "zh"; otherwise
                        // it is cleared, and an empty description skips parsing and leaves the
                        // text blank.
                        if (ApiClient.getLanguage(this@RKMainActivity) == "zh") {
                        } else {
                            desc = ""
                        }
                        if (desc.isEmpty()) {
                            ""
                        } else {
                            val parsed = ApiService.parseNodeDetail(desc)
                            parsed?.getString("desc") ?: ""
                        }
                    }
                }
            }
        }
        // Removing the old runnable first and posting with a 500 ms delay means several calls
        // within that window produce a single refresh.
        handler2.postDelayed(refreshRunnable!!, 500)

    }

    private fun loadNodeInfo(nodeId: Int? = null) {
        // 如果没有指定节点ID，使用当前选中的节点
        val targetNodeId = nodeId ?: RKApplication.getSession()!!.getSelectedIndex() ?: 1

        // 优先查找指定节点
        val nodeNames = RKApplication.getSession()!!.getNodeNames()
        // The first node name that has an entry for the target id wins and returns, so the lookup
        // with "" runs only when none of them match.
        for (nodeName in nodeNames) {
            RKApplication.getSession()!!.findNodeInfo(nodeName, targetNodeId)?.let { nodeData ->
                updateStatusPanel(nodeData)
                onDismissCallback()
                return // 如果找到指定节点，不再查找默认节点
            }
        }

        // 如果指定节点不存在，回退到默认节点
        RKApplication.getSession()!!.findNodeInfo("", targetNodeId)?.let { nodeData ->
            updateStatusPanel(nodeData)
            onDismissCallback()
        }
    }

    /**
     * Starts the repeating live timer that refreshes the status while running.
     */
    private fun startLiveTimer() {
        // The first run is after 30 s, then every 60 s. The task stays scheduled while running is
        // false and simply does nothing on those ticks.
        RKApplication.getSession()!!.getScheduler().schedule(object : TimerTask() {
            override fun run() {
                if (running) {
                    ErrorLogger.e(nodeKey, "LiveTimer run")

                    refreshStatus()
                }
            }
        }, 30000L, 60000L) //30s
    }

    /**
     * Refreshes the node name, country flag, node count and transport shown on the main screen.
     */
    private fun refreshUi() {
        if (checkBusy()) {
            return
        }
        // With the UI flag set, the layout is reset and the method returns before
        // scheduleStatusRefresh, so no status refresh is posted.
        if (RKApplication.getInstance()!!.isUiFlag()) {
            resetLayoutState()
            return
        }

        // The whole update runs on the handler, and any exception inside it is logged and skips
        // the rest of the block.
        handler2.post {
            try {
                applyNodeSelection()

                connectButton?.text = nodeNameOf()
                // Without node status the country falls back to "ae", lowercased for the flag
                // lookup. The first callback shows the country_default drawable and the second
                // shows the loaded bitmap.
                LoadingHelper.loadCountryFlag((this.getNodeStatus()?.getString("country") ?: "ae").toLowerCase(), {
                    connectImage?.setImageDrawable(this.resources.getDrawable(this.resources.getIdentifier("country_default", "drawable", this.packageName)))
                }, {
                    connectImage?.setImageBitmap(it)
                })

                if (!RKApplication.getInstance()!!.isUiFlag()) {
                    var nodeId: String = ""
                    if (pCurrNodeInfo != null) {
                        // The id is read from "id", then "node_id", and stays empty when the node
                        // info has neither.
                        nodeId = if (this.pCurrNodeInfo!!.has("id")) {
                            pCurrNodeInfo!!.getString("id")
                        } else {
                            if (this.pCurrNodeInfo!!.has("node_id")) pCurrNodeInfo!!.getString("node_id") else ""
                        }
                    }

                    // The count defaults to 1 when there are no node counts or no entry for this
                    // id.
                    val nodesNum = run {
                        if (RKApplication.getSession()!!.getNodeCounts() != null) {
                            if (RKApplication.getSession()!!.getNodeCounts()!!.has(nodeId)) {
                                RKApplication.getSession()!!.getNodeCounts()!!.getInt(nodeId)
                            } else {
                                1
                            }
                        } else {
                            1
                        }
                    }

                    countrySelectText?.text = String.format("%s", nodesNum)
                }

                // Transport "b" shows TLS and "f" shows TCP; any other value leaves the button
                // blank.
                openButton?.text = when (RKApplication.getSession()!!.getTransport()) {
                    "b" -> "TLS"
                    "f" -> "TCP"
                    else -> ""
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
        // This is reached only after the busy and UI-flag checks pass, and it runs before the
        // posted update has necessarily finished.
        scheduleStatusRefresh()

    }
}
