package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.AnalyticsModule
import net.s17s.s17ray.core.AppInfo
import net.s17s.s17ray.core.NodeKeys
import net.s17s.s17ray.core.trackModule
import net.s17s.s17ray.guide.HomeGuide
import net.s17s.s17ray.manager.ActivityResultDelegate
import net.s17s.s17ray.manager.Navigator
import net.s17s.s17ray.manager.NodeCache
import net.s17s.s17ray.manager.UserService
import net.s17s.s17ray.utils.JsonUtils
import net.s17s.s17ray.utils.RKLogSceneUtils
import net.s17s.s17ray.utils.UiEvent
import net.s17s.s17ray.utils.UiEventDispatcher
import net.s17s.s17ray.utils.UiHelper
import net.s17s.s17ray.utils.dialog.AlertBuilder
import net.s17s.s17ray.view.animation.RKMainScaleAnimation
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.secondary.StatusPopup
import org.json.JSONObject
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class RKMainActivity : RKActivityBase() {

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
    private var actionButton: Button? = null
    private var currentNodeName: TextView? = null
    private var connectIconButton: ImageButton? = null
    private var menuButton: ImageButton? = null
    private var homeContainer: RelativeLayout? = null
    private var userIconButton: ImageButton? = null
    private var homeLayout: RelativeLayout? = null
    private var userBadge: View? = null
    private var inflater: LayoutInflater? = null
    private var firstResume: Boolean = false
    private var nodeDelayText: TextView? = null
    private var fadeAnimator: ValueAnimator? = null
    private var statusIcon: ImageView? = null
    private var statusText: TextView? = null
    private var connectIconBackground: ImageView? = null
    private var awaitingLogin: Boolean = false
    private var bottomLayout: LinearLayout? = null
    private var lastBackPressTime: Long = 0L
    private var activityPanel: RKActivityPanel? = null
    private val layoutWidth: Int
    private val layoutHeight: Int
    private val handler: Handler
    private var retryCount: Int = 0
    private var initialized: Boolean = false
    private var currentTab: Int = 0
    private var pendingAction: () -> Unit
    private var onConnectStateChanged: (Int) -> Unit

    // Fades the given view out and stops the connect scale animation.
    private fun stopConnectAnimation(view: View?) {
        cancelFade(view)
        // The fade starts from the view's current alpha, or from 0.2 when there is no view. Any
        // earlier fade is cancelled first so two animators do not write alpha at the same time.
        fadeAnimator = ValueAnimator.ofFloat(view?.alpha ?: 0.2f, 0.0f)
        fadeAnimator!!.addUpdateListener { view?.alpha = it.animatedValue as Float }
        fadeAnimator!!.duration = 300L
        fadeAnimator!!.start()
        val animation = findCachedView(R.id.home_btn_conn_animation_lite) as RKMainScaleAnimation?
        animation?.stopScale()
    }

    private fun setupLiteHome() {
        NodeCache.restore()
        // The layout is inflated without attaching to the container and is then added to it
        // explicitly.
        val layout = inflater!!.inflate(2131427378, homeContainer, false) as RelativeLayout
        homeLayout = layout
        homeContainer?.addView(layout)
        currentNodeName = findCachedView(R.id.current_nodes_name) as TextView?
        connectIconButton = findCachedView(R.id.home_btn_conn_icon_lite) as ImageButton?
        connectIconBackground = findCachedView(R.id.home_btn_conn_icon_bg_lite) as ImageView?
        userIconButton = findCachedView(R.id.home_Imgbtn_user_icon_lite) as ImageButton?
        userBadge = findCachedView(R.id.home_rp_user_lite)
        showWeightsButton = findCachedView(R.id.main_show_weights_lite) as Button?
        val titleImage = findCachedView(R.id.home_title_image_lite) as ImageView?
        titleImage?.setImageResource(if (UserService.language(this) == "zh") 2131231000 else 2131230999)
        val bottomText = findCachedView(R.id.bottom_only_text) as TextView?
        bottomText?.text = String.format("%s : %s", getString(2131624128), AppInfo.versionName())
        (findCachedView(R.id.bottom_only_text) as TextView).setOnClickListener {
            Navigator.openAbout(this)
        }
        (findCachedView(R.id.country_select) as LinearLayout).setOnClickListener {
            // The region can only be changed while no connection is in progress and the VPN is not
            // running.
            if (!isConnecting()) {
                if (!RKApplication.instance()!!.isVpnRunning()) {
                    Navigator.openRegionSelect(this)
                }
            }
        }
        updateRegionAndTag()
        // Animates the connect icon whenever the connection state changes.
        onConnectStateChanged = { state ->
            if (connectState != state) {
                UiEventDispatcher.dispatch(UiEvent.UPDATE_UI_PANEL)
                statusPopup?.hide()
                connectState = state
                when (state) {
                    // States 1 and 3 both show the connecting animation. State 2 shows the
                    // connected animation. State 4 stops the animation and clears loading.
                    1 -> startConnectingAnimation(connectIconBackground as View)
                    2 -> {
                        showConnectedAnimation(connectIconBackground as View)
                        // The post-connect action runs only when it was requested before the
                        // connection finished.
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
        // Each block is skipped when the inflated layout lacks that view. Flags stay hidden until
        // their bitmap has loaded.
        if (findCachedView(R.id.current_region_flag) as ImageView? != null) {
            val flagView = findCachedView(R.id.current_region_flag) as ImageView
            flagView.visibility = View.GONE
            val regionText = findCachedView(R.id.current_region) as TextView
            regionText.text = RKApplication.dataManager()!!.selectedRegion()?.name ?: getText(2131624006)
            if (RKApplication.dataManager()!!.selectedRegion() != null) {
                (findCachedView(R.id.current_region_flag) as ImageView).setImageResource(2131230874)
                UiHelper.loadFlag(RKApplication.dataManager()!!.selectedRegion()!!.code.toLowerCase()) { bitmap ->
                    val view = findCachedView(R.id.current_region_flag) as ImageView
                    view.visibility = View.VISIBLE
                    (findCachedView(R.id.current_region_flag) as ImageView).setImageBitmap(bitmap)
                }
            }
        }
        if (findCachedView(R.id.current_tag_flag) as ImageView? != null) {
            val tagView = findCachedView(R.id.current_tag_flag) as ImageView
            tagView.visibility = View.GONE
            if (RKApplication.dataManager()!!.selectedTag() != null) {
                UiHelper.loadImage(RKApplication.dataManager()!!.selectedTag()!!.imageUrl, {}) { bitmap ->
                    (findCachedView(R.id.current_tag_flag) as ImageView).setImageBitmap(bitmap)
                    val view = findCachedView(R.id.current_tag_flag) as ImageView
                    view.visibility = View.VISIBLE
                }
            }
        }
    }

    // Schedules handling for when the session's minutes have run out.
    fun scheduleSessionExpiry() {
        // Any earlier task is cancelled first, so calling this again leaves at most one pending
        // expiry task.
        expireTask?.cancel()
        val sessionTime = RKApplication.dataManager()!!.sessionTime(this)
        if (sessionTime != null && sessionTime.startTime > 0L) {
            val calendar = Calendar.getInstance()
            val second = 1000L
            // Both times are cut to whole seconds before the end time is computed, so leftover
            // milliseconds cannot shift the result. For example, a start of 1,000,750 ms becomes
            // 1,000,000, and with 30 minutes the end is 2,800,000.
            val now = System.currentTimeMillis() / second * second
            calendar.timeInMillis = sessionTime.startTime / second * second
            calendar.add(Calendar.MINUTE, sessionTime.durationMinutes)
            val delay = calendar.timeInMillis - now
            // An end time already in the past is handled at once. Scheduling it would need a
            // negative delay, and java.util.Timer rejects that with an IllegalArgumentException.
            if (calendar.timeInMillis < now) {
                uiHandler().post { onSessionExpired() }
            } else {
                expireTask = object : TimerTask() {
                    override fun run() {
                        uiHandler().post { }
                    }
                }
                Timer().schedule(expireTask, delay)
            }
        }
    }

    fun checkAppVersion() {
        UiEventDispatcher.dispatch(UiEvent.CHECK_APP_VERSION)
        requestLatestVersion { code, _ ->
            when (code) {
                200 -> {
                    // On a 200 response, the node selection is reset only when a config is loaded
                    // but was not restored.
                    if (currentNodeConfig() != null && !configRestored) {
                        resetNodeSelection()
                    }
                    pendingAction()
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
        UiEventDispatcher.dispatch(UiEvent.SHOW_OP_ACTIVE)
    }

    fun clearUiEvents() {
        UiEventDispatcher.clear()
    }

    fun postVersionCheck() {
        // The version check and continued startup run as a later message on the handler, not
        // inside the current call.
        handler.post {
            checkAppVersion()
            continueStartup()
        }
    }

    fun startConnecting() {
        // State 1 is sent both to the state-change callback and to updateConnectState, so the
        // animation and the stored state stay in step.
        val state = 1
        connecting = true
        statusPopup?.hide()
        onConnectStateChanged(state)
        updateConnectState(state)
    }

    fun refreshMemberStatus(useToast: Boolean) {
        if (useToast) {
            Toast.makeText(this, getString(2131624552), Toast.LENGTH_SHORT).show()
        } else {
            showToast(2131624552)
        }
        // The result toasts use the same style as the initial one. Plain Toast calls are posted
        // through the handler.
        UserService.syncUserInfo(this) { code, _ ->
            if (code == 200) {
                if (RKApplication.dataManager()!!.isMember()) {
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
        trackModule(AnalyticsModule.MODULE_FEEDBACK, "meiqia")
        UiHelper.openFeedback(this)
    }

    fun isConnecting(): Boolean {
        return connecting
    }

    // Returns the cached node config, restoring it from storage or building a default one.
    fun obtainNodeConfig(): JSONObject? {
        // A config that is already cached is returned as-is, without being validated again.
        if (nodeConfig != null) {
            return nodeConfig!!
        }
        val saved = NodeCache.savedConfig()
        nodeConfig = JsonUtils.parse(saved)
        // A config that cannot be parsed, or fails validation, resets the node selection.
        if (nodeConfig == null) {
            resetNodeSelection()
        } else if (!isNodeConfigValid()) {
            resetNodeSelection()
        }
        // If no usable config remains, a default one is built, so this only returns null if that
        // build does.
        if (nodeConfig == null) {
            nodeConfig = RKApplication.dataManager()!!.buildDefaultConfig()
        }
        return nodeConfig
    }

    fun currentNodeConfig(): JSONObject? {
        return nodeConfig
    }

    fun showRenewDialog(type: Int, callback: () -> Unit) {
        val messageId = if (type == 2) 2131624559 else 2131624560
        // The dialog is attached to the current foreground activity and cannot be dismissed by
        // touching outside it. The callback runs only on cancel.
        val builder = AlertBuilder(RKActivityBase.current())
        builder.setMessage(messageId)
        builder.setPositiveButton(2131624209, DialogInterface.OnClickListener { _, _ ->
            Navigator.openRenew(this)
        })
        builder.setOnCancel { callback() }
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
        trackModule(AnalyticsModule.MODULE_FAQ)
        Navigator.openFaq(this)
    }

    fun openNodeList() {
        Navigator.openNodeList(this, 26001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The requestCode checks are separate from the resultCode checks below, so one result can
        // go through both.
        if (requestCode == 10006) {
            resultDelegate?.handleResult(requestCode, resultCode, data)
        } else if (requestCode == 27004) {
            // If the VPN fails to start after this result, the connecting flag and the VPN-active
            // flag are rolled back and the UI is moved to state 4.
            awaitingLogin = false
            if (!RKApplication.instance()!!.vpnController().startVpn(nodeConfig)) {
                connecting = false
                RKApplication.instance()!!.setVpnActive(false)
                updateConnectState(4)
                showToast(2131624479)
            }
        }
        // Every early return in this branch skips the pendingAction() call at the end of this
        // method.
        if (resultCode == 10001) {
            if (data == null) {
                return
            }
            val nodeId = data.getStringExtra("nodeId") ?: return
            // Picking the node that is already connected does nothing. So does picking any node
            // while a connection is in progress.
            if (connected) {
                val currentId = nodeConfig?.getString(NodeKeys.idKey()) ?: ""
                if (currentId == nodeId) {
                    return
                }
            }
            if (connecting) {
                return
            }
            // If the chosen node is unavailable, the user must confirm before the selection is
            // reset and the reconnect runs.
            if (!isNodeAvailable(nodeId)) {
                val activity = RKApplication.dataManager()!!.mainActivity()
                val builder = AlertBuilder(activity)
                builder.setMessage(2131624018)
                builder.setPositiveButton(2131624024, DialogInterface.OnClickListener { _, _ ->
                    resetNodeSelection()
                    disconnectNode()
                    handler.postDelayed({ connectNode() }, 200L)
                })
                builder.create().show()
                return
            }
            // The reconnect is posted 200 ms after the disconnect instead of running in the same
            // pass.
            disconnectNode()
            handler.postDelayed({ connectNode() }, 200L)
        } else if (resultCode == 25003) {
            if (RKApplication.dataManager()!!.isLogSceneEnabled()) {
                // A failure to start the service is ignored, so the rest of result handling still
                // runs.
                try {
                    startService(Intent(this, RKLogSceneUtils::class.java))
                } catch (e: Exception) {
                }
            }
        }
        pendingAction()
    }
}
