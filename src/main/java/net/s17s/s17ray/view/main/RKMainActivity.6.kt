package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.Paint
import android.os.Handler
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.a.ApiClient
import net.s17s.s17ray.a.AppPrefs
import net.s17s.s17ray.a.ConnectionMonitor
import net.s17s.s17ray.a.Navigator
import net.s17s.s17ray.c.Analytics
import net.s17s.s17ray.c.AnalyticsEvent
import net.s17s.s17ray.c.ErrorLogger
import net.s17s.s17ray.c.EventLogger
import net.s17s.s17ray.c.JsonKeys
import net.s17s.s17ray.c.Placard
import net.s17s.s17ray.guide.ArrowDirection
import net.s17s.s17ray.guide.GuideBuilder
import net.s17s.s17ray.guide.GuideGravity
import net.s17s.s17ray.guide.HoldType
import net.s17s.s17ray.guide.RKGuideView
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.DensityUtils
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.secondary.PanelManager
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class RKMainActivity : RKActivityBase() {

    private var connectedFlag = false
    private var connectInProgress = false
    private var connButton: ImageButton? = null
    private var currentNodesNameText: TextView? = null
    private var badgeImage: ImageView? = null
    private var badgeText: TextView? = null
    private var menuButton: ImageButton? = null
    private var flagView: ImageView? = null
    private var animator: ValueAnimator? = null
    private var destroyed = false
    private var drawerLayout: DrawerLayout? = null
    private var homeContainer: RelativeLayout? = null
    private var contentLayout: LinearLayout? = null
    private var guideHelper: GuideBuilder? = null
    private var guideBlocked = false
    private var autoConnectEnabled = false
    private var lastState = 0
    private val handler2 = Handler()
    private var currentConfig: String? = null
    private var drawerPanel: PanelManager? = null
    private var checkinButton: Button? = null
    private var closeButton: ImageButton? = null
    private var actionButton: Button? = null
    private var currentPage = 0
    private var initialized = false
    private var connectionMonitor: ConnectionMonitor? = null
    private var pendingTask: Runnable? = null
    private var refreshRequested = false
    private var started = false
    private val baseOffset: Int
    private val extraOffset: Int
    private val nodeKey: String
    private var pendingAction: (() -> Unit)? = null

    /**
     * An absent node status gives an empty string. A status without "country_name" makes org.json
     * throw instead.
     */
    private fun getCountryName(ref: JSONObject? = getNodeStatus()): String = ref?.getString("country_name").orEmpty()

    private fun showStep1Guide() = showMainGuide(1)

    private fun showStep2Guide() = showMainGuide(2)

    private fun showStep3Guide() = showMainGuide(3)

    private fun showMainGuide(step: Int) {
        if (!isGuideStepCurrent(step)) return
        // The guide opens only when the "main-guide" flag is set, guides are not blocked, no
        // account name is present, and no connection is active or in progress.
        if (!guideBlocked && (AppPrefs.getBoolean("main-guide", false) && ((RKApplication.session?.accountName?.length ?: 0) <= 0 && !connectInProgress && !connectedFlag))) {
            val session = RKApplication.session
            if (session != null) {
                val sess = RKApplication.session
                session.sessionNote = sess?.sessionNote ?: ""
            }
            Navigator.startForResult(this, 21014)
        }
    }

    /**
     * Internal accessors that let other classes in the module read and set this activity's private
     * state and trigger its guides.
     */
    internal companion object {
        fun getLastState(activity: RKMainActivity) = activity.lastState
        fun setSelectedTab(activity: RKMainActivity, index: Int) {
            activity.currentPage = index
        }

        fun setLoadingPending(activity: RKMainActivity, pending: Boolean) {
            activity.autoConnectEnabled = pending
        }

        fun getCurrentCountry(activity: RKMainActivity) = activity.currentConfig

        fun setGuideBlocked(activity: RKMainActivity, blocked: Boolean) {
            activity.guideBlocked = blocked
        }

        fun getNodeNameText(activity: RKMainActivity) = activity.badgeText

        fun refreshStatus(activity: RKMainActivity) = activity.showVersionUpdateDialog()

        fun getStatusImage(activity: RKMainActivity) = activity.badgeImage

        fun triggerStep3Guide(activity: RKMainActivity) = activity.showStep3Guide()

        fun getLoadingPending(activity: RKMainActivity) = activity.autoConnectEnabled

        fun triggerStep2Guide(activity: RKMainActivity) = activity.showStep2Guide()

        fun getNodeKey(activity: RKMainActivity): String {
            return activity.nodeKey
        }

        fun triggerStep1Guide(activity: RKMainActivity) = activity.showStep1Guide()

        fun getOpenButton(activity: RKMainActivity) = activity.checkinButton

        fun triggerShareGuide(activity: RKMainActivity) = activity.showShareGuide()

        fun getForeground(activity: RKMainActivity) = activity.destroyed

        fun getStarted(activity: RKMainActivity) = activity.started

        fun setRefreshRequested(activity: RKMainActivity, requested: Boolean) {
            activity.refreshRequested = requested
        }

        fun getRefreshRequested(activity: RKMainActivity) = activity.refreshRequested

        fun getSelectedTab(activity: RKMainActivity) = activity.currentPage

        fun runChecked(activity: RKMainActivity, callback: () -> Unit) = activity.checkAndRun(callback)

        fun triggerRefreshViews(activity: RKMainActivity) = activity.refreshViews()
    }

    private fun showShareGuide() {
        // Picks the drawer row that holds the share entry. A logged-in user always gets row 2.
        // Otherwise, protocolMode 1 selects row 1 and every other mode selects row 2.
        val navIndex = if (ApiClient.isLoggedIn) 2 else (if (RKApplication.session!!.protocolMode == 1) 1 else 2)
        val inflateContainer = (findChildView(R.id.drawer_item_container) as LinearLayout).run {
            getChildAt(navIndex)
        }
        // The share button is the second child of that row.
        val shareButton = (inflateContainer as LinearLayout).getChildAt(1)
        val rect = IntArray(2)
        // The screen position is read before the guide is built, then handed to the second step
        // through setLocation.
        shareButton.getLocationOnScreen(rect)
        val guide = GuideBuilder(this)
        val anchor = findChildView(R.id.ui_btn_share) as LinearLayout
        // First guide step, anchored on the main share button. Skipping here clears the guide and
        // logs "p_share".
        guide.attach(anchor) { g: RKGuideView ->
            g.setArrow(ArrowDirection.UP)
            g.setHoldType(HoldType.CIRCLE)
            g.setTextAlign(Paint.Align.RIGHT)
            g.setGravity(GuideGravity.RIGHT)
            g.setText(R.string.guide_share)
            g.setGestureImage(2, Gravity.START)
            g.setButtonListener { }
            g.setSkipLinstenr { _: View ->
                setGuide(this@RKMainActivity, null)
                Analytics.logEvent("GUIDE_SKIP", "p_share")
            }
        }
        // Second guide step, anchored on the drawer share button. OK and skip both clear the guide
        // and differ only in the logged event name.
        guide.attach(shareButton) { g: RKGuideView ->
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
            g.setSkipLinstenr { _: View ->
                setGuide(this@RKMainActivity, null)
                Analytics.logEvent("GUIDE_SKIP", "p_back")
            }
        }
        // The builder is kept in a field after show() so the guide stays referenced.
        guideHelper = guide
        guide.show()
    }

    private fun openSettings() {
        Navigator.openSettings(this)
    }

    private fun isGuideStepCurrent(step: Int): Boolean {
        // A null session never matches, so no guide step is shown.
        return RKApplication.session?.step == step
    }

    private fun showPlacards() {
        if (guideBlocked) return
        // The placard ids are stored even when the panel is already open and nothing new is shown.
        AppPrefs.putString("placards", RKApplication.session!!.placardIds)
        val dialog = drawerPanel
        // An open panel is left alone, so a second load never stacks another panel on top.
        if (dialog != null && dialog.isShowing) {
            return
        }
        if (drawerPanel == null) {
            drawerPanel = PanelManager(this)
        }

        ApiClient.loadPlacards { placards: ArrayList<Placard> ->
            uiHandler.post {
                val list = ArrayList<Placard>()
                // Keep placards published within the last three days that were not seen yet
                for (d4 in placards) {
                    val parse = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                    val parse2 = parse.parse(d4.placardAt, ParsePosition(0))
                    val timeInMillis = parse2.time
                    val instance = Calendar.getInstance()
                    instance.time = Date(timeInMillis)
                    // Field 5 is Calendar.DATE, so this adds three days to the publish time. A
                    // placard published on day 10 at 08:00 stays eligible until day 13 at 08:00.
                    instance.add(5, 3)
                    val instance2 = Calendar.getInstance()
                    val time = System.currentTimeMillis()
                    instance2.time = Date(time)
                    if (instance.after(instance2)) {
                        val session = RKApplication.session!!
                        // Placards already in the session's seen list are dropped, so each one is
                        // offered only until it has been seen.
                        if (!session.seenPlacards
                                .contains(d4.id)
                        ) {
                            list.add(d4)
                        }
                    }
                }
                // Sorts newest first by comparing the timestamp strings. The zero-padded
                // year-month-day-time layout makes text order follow time order.
                if (list.size > 1) {
                    list.sortWith(Comparator { first, second -> second.placardAt.compareTo(first.placardAt) })
                }
                val panelManager = getPanel(this@RKMainActivity)
                if (panelManager != null) {
                    panelManager.show(list)
                }
            }
        }
    }

    private fun showConnectionError(errorCode: Int): Boolean {
        // Returns whether the Runnable was queued, not whether a dialog appeared. Codes other than
        // 1 to 4 show nothing.
        return handler2.post(Runnable {
            // No dialog is built once the activity is stopping.
            if (!isStopping(this)) {
                try {
                    when (errorCode) {
                        // Codes 1 and 3 are logged as "close node" and also offer a node change.
                        // Codes 2 and 4 are logged as "open node" and offer only the log report.
                        1 -> {
                            EventLogger.log(
                                AnalyticsEvent.LOG_CONNECT_ERROR_CONNECTIVITY,
                                "close node:" + getNodeStatus()?.getString(JsonKeys.nameKey()) + ", protocol:" + RKApplication.session!!.protocol
                            )
                            val builder = AppDialog.Builder(this@RKMainActivity)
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
                            EventLogger.log(
                                AnalyticsEvent.LOG_CONNECT_ERROR_CONNECTIVITY,
                                "open node:" + getNodeStatus()?.getString(JsonKeys.nameKey()) + ", protocol:" + RKApplication.session!!.protocol
                            )
                            val builder = AppDialog.Builder(this@RKMainActivity)
                            builder.setMessageRes(R.string.tips_error_connect_2change_open)
                            builder.setButton(R.string.button_log_main, DialogInterface.OnClickListener { _, _ ->
                                Navigator.reportLog(this@RKMainActivity)
                            })
                            builder.build().show()
                        }
                        3 -> {
                            EventLogger.log(
                                AnalyticsEvent.LOG_CONNECT_ERROR_AVAILABILITY,
                                "close node:" + getNodeStatus()?.getString(JsonKeys.nameKey()) + ", protocol:" + RKApplication.session!!.protocol
                            )
                            val builder = AppDialog.Builder(this@RKMainActivity)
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
                            EventLogger.log(
                                AnalyticsEvent.LOG_CONNECT_ERROR_AVAILABILITY,
                                "open node:" + getNodeStatus()?.getString(JsonKeys.nameKey()) + ", protocol:" + RKApplication.session!!.protocol
                            )
                            val builder = AppDialog.Builder(this@RKMainActivity)
                            builder.setMessage(getString(R.string.tips_error_connect_notuse_open))
                            builder.setButton(R.string.button_log_main, DialogInterface.OnClickListener { _, _ ->
                                Navigator.reportLog(this@RKMainActivity)
                            })
                            builder.build().show()
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }
        })
    }

    private fun showRemainingTime() {
        var remainSeconds = RKApplication.session!!.remainSeconds
        var str = "---"
        val remainShort: String
        // Zero or a negative stored value means no expiry and is shown as "---".
        if (remainSeconds > 0) {
            // remainSeconds is handled as an absolute epoch time in seconds, not a duration. If it
            // holds now + 3600, this yields 3600 seconds left. Once that time has passed, the
            // result is negative.
            remainSeconds = ((remainSeconds * 1000L - System.currentTimeMillis()) / 1000).toInt()
            remainShort = DensityUtils.formatShort(remainSeconds)
            str = DensityUtils.formatLong(remainSeconds, this)
        } else {
            remainShort = "---"
        }
        val formatShort = DensityUtils.formatShort(
            RKApplication.session!!.totalSeconds
        )
        val formatLong = DensityUtils.formatLong(
            RKApplication.session!!.totalSeconds, this
        )
        var str2 = getString(R.string.traffic_total) + formatShort + " \\r\\n" + getString(R.string.traffic_total_size) + formatLong
        // When the remaining text equals the total text, only the remaining lines are shown.
        // Otherwise both are shown while remainSeconds is non-zero. With no expiry set, the
        // total-only message built above is kept.
        if (formatLong == str) {
            str2 = getString(R.string.traffic_remaining) + remainShort + " \\r\\n" + getString(
                R.string.traffic_remaining_size
            ) + str
        } else if (remainSeconds != 0) {
            str2 = getString(R.string.traffic_remaining) + remainShort + " \\r\\n" + getString(R.string.traffic_remaining_size) + str + "\\r\\n\\r\\n" + getString(
                R.string.traffic_total_detail
            ) + formatShort + " \\r\\n" + getString(R.string.traffic_total_detail_size) + formatLong
        }
        val builder = AppDialog.Builder(this)
        builder.setTitle(R.string.title_traffic)
        builder.setMessage(str2)
        builder.setStyle(3)
        builder.build().show()
    }

    private fun promptPermission() {
        Navigator.requestPermission(this)
    }

    private fun promptStartup() {
        // Shown only on first run, when the session needs startup and the activity is not
        // finishing. The save happens before the dialog is built.
        if (AppPrefs.isFirstRun() && RKApplication.session!!.isStartupNeeded && !isFinishing) {
            AppPrefs.save()
            val builder = AppDialog.Builder(this)
            builder.setMessageRes(R.string.newUserHint)
            builder.setButton(R.string.go_go_go, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    restartConnect(this@RKMainActivity)
                }
            })
            builder.build().show()
        }
    }

    private fun reconnect() {
        // The state is reset before the start is marked pending. Display mode 4 is applied only
        // while not connected.
        resetState()
        setStartPending()
        if (!connectedFlag) {
            applyDisplayMode(4)
        }
    }

    private fun showDesktopGuide() {
        val open: () -> Unit = {
            Analytics.reset()
            EventLogger.record(AnalyticsEvent.MODULE_DESKTOP)
            Navigator.openDesktop(this)
        }
        // protocolMode 1 routes through confirm dialog 2 before opening. Every other mode opens
        // directly.
        if (RKApplication.session!!.protocolMode == 1) {
            showConfirmDialog(2, open)
        } else {
            open()
        }
    }
}
