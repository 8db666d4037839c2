package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.view.Gravity
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.core.VpnController
import net.s17s.s17ray.data.Analytics
import net.s17s.s17ray.data.AnalyticsEvent
import net.s17s.s17ray.data.ConnectionLog
import net.s17s.s17ray.data.RKJsonEnum
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.AlertDialogBuilder
import net.s17s.s17ray.view.base.RKActivityBase
import org.json.JSONObject
import java.util.TimerTask

class RKMainActivity : RKActivityBase() {

    private var configJson: JSONObject? = null
    private var homeLayout: RelativeLayout? = null

    private var lastActivityTime = 0L
    private var focusHandled = false
    private var active = false
    private var animator: ValueAnimator? = null

    private var connectInProgress = false
    private var checkPending = false
    private var connectionState: Int = 0
    private var checkerState: Int = 0

    private var currentNode: String? = null
    private var pendingAction: Runnable? = null

    private var isAutoNodesFinished = false
    private var appVersionChecked = false

    private var onDismissCallback: (() -> Unit)? = null

    private var titleView: TextView? = null
    private var connectButton: Button? = null
    private var connButton: ImageButton? = null
    private var flagView: ImageView? = null
    private var regionText: TextView? = null

    private var menuButton: ImageButton? = null
    private var checkinButton: Button? = null
    private var closeButton: ImageButton? = null
    private var closeButton2: ImageButton? = null

    private var actionButton: Button? = null
    private var actionButton2: Button? = null

    private var connectImage: ImageView? = null
    private var statusImage: ImageView? = null

    private var userIconButton: ImageButton? = null

    private val stopRequestCode = 8345567
    private val startRequestCode = 8345568
    private var refreshTask: TimerTask? = null

    private fun bindClickListeners() {
        val homePlacard = findViewById<ImageButton>(R.id.home_placard)
        val homePlacardLite = findViewById<ImageButton>(R.id.home_placard_lite)

        actionButton2?.setOnClickListener { runDisconnectCheck() }
        connectButton?.setOnClickListener { }
        homePlacard?.setOnClickListener { runConnectCheck() }
        homePlacardLite?.setOnClickListener { runConnectCheck() }

        // VPN is stopped only when there is at least one node, the chosen node is usable and the
        // VPN is connected. The home screen is refreshed in every case.
        connButton?.setOnClickListener {
            val appSession = RKApplication.appSession!!
            if (appSession.nodeCount() > 0) {
                val node = RKApplication.appSession!!.getNode(this)
                if (node != null && node.isUsable() && VpnController.isConnected()) {
                    ConnectionLog.markStop()
                    VpnController.stop()
                }
            }
            refreshHome()
        }

        menuButton?.setOnClickListener {
            sideMenuButton?.performClick()
        }

        closeButton2?.setOnClickListener { openFaq() }

        // One timestamp is shared by all five region listeners below, so a tap on any of them
        // starts the one-second window for all. It starts at 0, so the first tap always gets
        // through.
        var lastClickTime: Long = 0
        // Opens the region list, ignoring repeated taps within one second
        val block = {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime > 1000) {
                lastClickTime = System.currentTimeMillis()
                Navigator.showRegions(this)
            } }

        flagView?.setOnClickListener { block() }
        closeButton?.setOnClickListener { block() }
        actionButton?.setOnClickListener { block() }
        connectImage?.setOnClickListener { block() }
        regionText?.setOnClickListener { block() }

        userIconButton?.setOnClickListener {
            drawerLayout?.openDrawer(Gravity.LEFT)
        }

        checkinButton?.setOnClickListener { openHelp() }

        // The posted block runs only after this callback returns, so refreshSessionState below
        // runs before the mode check and title update.
        onDismissCallback = {
            drawerMenu?.refresh()
            mainHandler.post {
                val appSession = RKApplication.appSession!!
                val state = appSession.mode()
                // Mode 0 is treated as an error and sends the user back to the start screen. Mode
                // 1 shows the trial name instead of the session label.
                if (state != 0) {
                    EventTracker.emit(EventType.SHOW_OP_ONCE)
                    updateTrialBanner()
                    val session = RKApplication.appSession!!
                    if (session.mode() != 1) {
                        titleView?.text = RKApplication.appSession!!.label()
                    } else {
                        titleView?.setText(R.string.trial_connecting_name)
                    }
                } else {
                    Analytics.track(AnalyticsEvent.EVENT_START_MAIN_ERROR)
                    Navigator.showStart(this)
                }
            }
            refreshSessionState()
        }
    }

    private fun setupEvents() {
        registerEventListeners()
        checkUserRateId()
    }

    private fun showNoNodeDialog() {
        // The running flag is cleared before the mode and label checks, so it is reset even when
        // those checks return without a dialog. The dialog therefore shows at most once per
        // running period.
        val session1 = RKApplication.appSession!!
        if (session1.isRunning()){
            val session2 = RKApplication.appSession!!
            session2.setRunning(false)
            val session3 = RKApplication.appSession!!
            // No dialog is shown in trial mode or when the session has a label.
            if (session3.mode() == 1) {
                return
            }
            val session4 = RKApplication.appSession!!
            if (session4.label() != "") {
                return
            }
            val dialog = AlertDialogBuilder(this)
            dialog.setTitle(R.string.alert_title)
            dialog.setPositiveButton(R.string.dialog_ok, DialogInterface.OnClickListener { _, _ ->
                Navigator.showAccount(this)
            })
            dialog.setMessage(R.string.checker_disconnected)
            dialog.setCancelable(true)
            dialog.create().show()
        }
    }


    private fun registerEventListeners() {
        EventTracker.subscribe(EventType.EVENT_CARD_RP) { cardPanel.reload() }
        // Placard updates are posted to the handler instead of running directly in the listener.
        EventTracker.subscribe(EventType.EVENT_PLACARD_RP) { getHandler().post { updatePlacard() } }
        EventTracker.subscribe(EventType.SHOW_OP_ONCE) { showOPOnce() }
        EventTracker.subscribe(EventType.SHOW_OP_ACTIVE) { showOPActive() }
        EventTracker.subscribe(EventType.SHOW_OP_LAUNCH) { showOPLaunch() }
        EventTracker.subscribe(EventType.UPDATE_UI_PANEL) { updateUIPanel() }
        EventTracker.subscribe(EventType.UPDATE_MAIN_COUNTRY) { updateUICountry() }
        EventTracker.subscribe(EventType.SELECTED_REGION_CONNECT) { connectToSelectedCountry() }
        EventTracker.subscribe(EventType.CHECK_APP_VERSION) { checkAppVersion() }
        // All four smart-connect progress events go through the same switch with mode 1. Only the
        // message differs.
        EventTracker.subscribe(EventType.SMART_CONNECT_CHECK_NODE) { runNodeSwitch(1, this.getString(R.string.ui_smart_connect_check_node)) }
        EventTracker.subscribe(EventType.SMART_CONNECT_TO_CONNECT) { runNodeSwitch(1, this.getString(R.string.ui_smart_connect_to_connect)) }
        EventTracker.subscribe(EventType.SMART_CONNECT_CHECK_NETWORK) { runNodeSwitch(1, this.getString(R.string.ui_smart_connect_check_network)) }
        EventTracker.subscribe(EventType.SMART_CONNECT_FAILED) { runNodeSwitch(1, this.getString(R.string.ui_smart_connect_to_failed)) }
        // The connect state is reset first. The success message is shown only in the foreground,
        // but smart connect restarts either way.
        EventTracker.subscribe(EventType.SMART_CONNECT_SUCCESS) {
            setConnectState(0)
            val app = RKApplication.application!!
            if(!app.isInBackground()){
                runNodeSwitch(1, this.getString(R.string.ui_smart_connect_success))
            }
            startSmartConnect()
        }
    }


    /**
     * The node name is both the trigger and the message. It is cleared after whichever branch
     * runs, so each name is shown at most once.
     */
    private fun showNodeErrorDialog() {
        val session1 = RKApplication.appSession!!
        if (session1.nodeName() != ""){
            val session2 = RKApplication.appSession!!
            if (session2.mode() == 1){
                val dialog = AlertDialogBuilder(this)
                dialog.setTitle(R.string.alert_title)
                dialog.setPositiveButton(R.string.button_more, DialogInterface.OnClickListener { _, _ ->
                    Navigator.showDetails(this)
                })
                val session3 = RKApplication.appSession!!
                dialog.setMessage(session3.nodeName())
                dialog.setCancelable(true)
                dialog.create().show()
            }else{
                val session3 = RKApplication.appSession!!
                // With state 2 the button only closes the dialog. In the branch below, the dialog
                // cannot be cancelled, so the only way out is the account screen.
                if (session3.state() == 2){
                    val dialog = AlertDialogBuilder(this)
                    dialog.setTitle(R.string.alert_title)
                    dialog.setPositiveButton(R.string.error_renew_button, DialogInterface.OnClickListener { _, _ -> })
                    val session4 = RKApplication.appSession!!
                    dialog.setMessage(session4.nodeName())
                    dialog.setCancelable(true)
                    dialog.create().show()
                }else{
                    val dialog = AlertDialogBuilder(this)
                    dialog.setTitle(R.string.alert_title)
                    dialog.setPositiveButton(R.string.button_ok, DialogInterface.OnClickListener { _, _ ->
                        Navigator.showAccount(this)
                    })
                    val session4 = RKApplication.appSession!!
                    dialog.setMessage(session4.nodeName())
                    dialog.setCancelable(false)
                    dialog.create().show()
                }
            }
            val session5 = RKApplication.appSession!!
            session5.setNodeName("")
        }
    }


    /**
     * Returns false when there is no config, the config has no node id, or the session has no node
     * with that id.
     */
    private fun isNodeInConfig(): Boolean {

        val json = configJson
        if (json == null) return false

        if (!json.has(RKJsonEnum.JSON_NODE_ID)) return false

        val appSession = RKApplication.appSession!!
        val nodeId = json.getString(RKJsonEnum.JSON_NODE_ID)
        return appSession.getNodeById(nodeId) != null
    }

}
