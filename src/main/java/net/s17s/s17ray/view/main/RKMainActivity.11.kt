package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.ConnectionMonitor
import net.s17s.s17ray.core.ConnectionStatus
import net.s17s.s17ray.guide.GuideBuilder
import net.s17s.s17ray.utils.Analytics
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.secondary.PanelManager
import net.s17s.s17ray.view.secondary.SecondaryPanel
import java.util.HashMap

//view/main/RKMainActivity.kt
/**
 * 主界面
 */
class RKMainActivity : RKActivityBase()
{
    private var isDataLoaded = false
    private var focusHandled = false
    private var resumed = false
    private var secondaryPanel: SecondaryPanel? = null

    private lateinit var onDismissCallback: () -> Unit

    private var appVersionChecked = false
    private var activityResultHandler: ConnectionMonitor? = null
    private var connectInProgress = false
    private var viewCache: HashMap<Int, View?>? = null
    private var stateInitialized = false
    private var stateChanged = false
    private var lastClickTime = 0L
    private var networkReceiver: RKNetworkChangeReceiver? = null
    private var guideHelper: GuideBuilder? = null
    private var drawerPanel: PanelManager? = null
    private var connectButton: Button? = null
    private var connectedFlag = false
    private var currentNodesNameText: TextView? = null
    private var connButton: ImageButton? = null
    private var statusIcon: ImageView? = null
    private var drawerLayout: DrawerLayout? = null
    private var valueAnimator: ValueAnimator? = null
    private var connectStartTime = 0L
    private var actionButton: Button? = null
    private var activityPanel: RKActivityPanel? = null
    private val backKeyCode: Int
    private val defaultState: Int
    private var connectionState = 0
    private var destroyed = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val intent = intent
        // A missing extra counts as true; only an explicit false skips the version check.
        if (!intent.getBooleanExtra("isFromStart", true))
        {
            appVersionChecked = true
        }
        initSecondaryPanel()
        initViews()
        initializeAppState()
        setupDrawer()

        if (RKApplication.instance!!.isUiFlag)
        {
            initLiteLayout()
        }
        else
        {
            setupHomeViews()
            // The activity panel is built only in the full layout and only once.
            if (activityPanel == null)
            {
                activityPanel = RKActivityPanel(this)
                val homeBg = findChildView(R.id.home_bg)
                homeBg as RelativeLayout
                homeBg.addView(activityPanel)
                // currentNodesNameText and connButton must already be set by setupHomeViews, or
                // these casts throw.
                activityPanel?.setAnimationView(currentNodesNameText as View)
                activityPanel?.setConnView(connButton as View)
            }
        }

        if (connectButton != null)
        {
            connectButton!!.visibility = View.GONE
        }
        setupNewsTicker()
        startLogService()
        bindClickListeners()
        setupExtraViews()
        completeSetup()
        onOperationActive()
        rescheduleNodeTimer()
        // The flag is set before tracking, so the launch event is sent once per stored session
        // state.
        if (!RKApplication.sessionManager!!.hasShownLaunchEvent())
        {
            RKApplication.sessionManager!!.setShownLaunchEvent(true)
            Analytics.EventTracker.track(EventType.SHOW_OP_LAUNCH)
        }

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Runs on every connectivity broadcast. A network type that differs from the stored tab
        // marks the node state dirty and resets the status to 0. The compare is skipped while the
        // stored tab is -2.
        networkReceiver = RKNetworkChangeReceiver {
            if (getSelectedTab(this) != -2){
                val currentType = getSelectedTab(this)
                if (it?.type != currentType){
                    val nodeState = RKApplication.sessionManager!!.getNodeState()
                    nodeState?.setDirty(true)
                    ConnectionStatus.setStatus(0)
                }
            }
            // Stores the current network type, or -1 when there is no active network.
            setSelectedTab(this, it?.type ?: -1)
            // Losing connectivity resets the connection only while paused; otherwise only the
            // stored type changes.
            if (it == null || !it.isConnected){
                if (paused){
                    showSnackbarRes(R.string.ui_error_133)
                    resetConnection(this)
                }
            }
        }
        // Unregistered in onDestroy, so each onCreate must be paired with one onDestroy.
        registerReceiver(networkReceiver, filter)

        secondaryPanel = SecondaryPanel(this, handler)
        secondaryPanel?.start()
    }

    private fun resetLayoutState()
    {

    }

    override fun onDestroy()
    {
        super.onDestroy()
        drawerPanel?.dismiss()
        activityResultHandler?.release()
        destroyed = false
        unregisterReceiver(networkReceiver)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The drawers close only when connectionState equals backKeyCode and no guide is
            // active. Every other back press moves the task to the background instead of
            // finishing, and the key is never reported as consumed.
            if (connectionState == backKeyCode)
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
        resumed = false
    }

    override fun onResume()
    {
        super.onResume()
        // resumed is cleared only in onPause, so this body runs once per pause/resume cycle.
        if (resumed) return

        resumed = true
        rescheduleNodeTimer()
        // onDismissCallback is lateinit and must be assigned before the first resume, or this call
        // throws.
        onDismissCallback()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean)
    {
        super.onWindowFocusChanged(hasFocus)
        if (focusHandled)
        {
            focusHandled = !focusHandled
        }
        else
        {
            stopCoreService()
        }
    }

    fun showSwitchUiTips()
    {
        val switchUiAction = createSwitchUiRunner(this)
        if (!connectedFlag && !connectInProgress)
        {
            if (isDataLoaded)
            {
                // Cleared so that the next call shows the confirmation dialog instead.
                isDataLoaded = false
                val layout = findChildView(R.id.rk_parent_layout) as RelativeLayout
                showTransition(layout)
                // The switch runs 500 ms after the transition is started.
                handler.postDelayed(Runnable(switchUiAction), 500L)
                return
            }

            val builder = AppDialog.AlertDialogBuilder(this)
            val string = getString(R.string.switch_ui_tips)
            val os = arrayOfNulls<Any>(1)
            os[0] = getString(
                if (RKApplication.instance!!.isUiFlag) R.string.open_free_version
                else R.string.close_free_version
            )
            // Fills the single placeholder with the label for the current isUiFlag mode.
            val s4 = String.format(string, *os)
            builder.setMessage(s4)
            builder.setPositiveButton(R.string.btn_ok, DialogInterface.OnClickListener { _, _ ->
                val layout = findChildView(R.id.rk_parent_layout) as RelativeLayout
                showTransition(layout)

                beginUiSwitch(this)
                switchUiAction()
            })
            builder.create().show()
        }
        else
        {
            val builder = AppDialog.AlertDialogBuilder(this)
            val string = getString(R.string.switch_ui_tips_connected)
            val os = arrayOfNulls<Any>(1)
            os[0] = getString(
                if (RKApplication.instance!!.isUiFlag)
                {
                    R.string.open_free_version
                }
                else
                {
                    R.string.close_free_version
                }
            )
            val s4 = String.format(string, *os)
            builder.setMessage(s4)
            builder.setPositiveButton(R.string.btn_ok, DialogInterface.OnClickListener { _, _ ->
                val layout = findChildView(R.id.rk_parent_layout) as RelativeLayout
                showTransition(layout)

                // While connected, the core, the runner and the connection status are stopped
                // before the UI switch completes.
                beginUiSwitch(this)
                setStopRequested(this, true)
                clearConnectionState(this)
                refreshTabState()
                RKApplication.instance!!.coreContext.stop()
                setStopping(this, true)
                getRunner(this)?.stop()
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
    fun findChildView(i4: Int): View?
    {
        if (viewCache == null)
        {
            viewCache = HashMap()
        }

        // A view that findViewById could not find is cached as null, so it is looked up again on
        // every call.
        var childView = viewCache!![i4]
        if (childView == null)
        {
            childView = findViewById(i4)
            viewCache!![i4] = childView
        }
        return childView
    }

    // Reports the active network to the callback on every connectivity change
    class RKNetworkChangeReceiver(private val callback: (NetworkInfo?) -> Unit) : BroadcastReceiver()
    {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Null when no network is active; the callback must handle null.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            callback(activeNetworkInfo)
        }
    }
}
