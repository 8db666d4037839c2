package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.a.ConnectionMonitor
import net.s17s.s17ray.a.Navigator
import net.s17s.s17ray.a.ApiClient
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.DensityUtils
import net.s17s.s17ray.utils.LayoutState
import net.s17s.s17ray.utils.PermissionHelper
import net.s17s.s17ray.utils.RKLogSceneUtils
import net.s17s.s17ray.utils.TextTicker
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.component.RKVerticalScrollTextView
import net.s17s.s17ray.view.secondary.SecondaryPanel
import net.s17s.s17ray.c.NewsItem
import net.s17s.s17ray.c.Analytics
import net.s17s.s17ray.c.ErrorReporter
import org.json.JSONObject
import java.util.LinkedHashMap

class RKMainActivity : RKActivityBase() {
    private var isRetryPending = false
    private var badgeImage: ImageView? = null
    private var suppressNextDisconnect = false
    private var badgeText: TextView? = null
    private var mainPanel: SecondaryPanel? = null
    private var connectionMonitor: ConnectionMonitor? = null
    private var connectTask: LayoutState? = null
    private var isReady = false
    private var layoutIds: HashMap<*, *>? = null
    private var reconnectPending = false
    private var retryCount: Int = 0
    private var pendingAction: Runnable? = null
    private var lastUpdateTime: Long = 0L
    private var resumed: Boolean = false
    private var isPaused: Boolean = false
    private var actionButton: Button? = null
    private var connectedFlag: Boolean = false
    private var userIconButton: ImageButton? = null
    private var connectButton: Button? = null
    private var drawerLayout: DrawerLayout? = null
    private var contentLayout: LinearLayout? = null
    private var closeButton: ImageButton? = null
    private var homeLayout: RelativeLayout? = null
    private var openRequested = false
    private var statusText: TextView? = null
    private var headerLayout: RelativeLayout? = null
    private var animator: ValueAnimator? = null
    private var contentLayout2: LinearLayout? = null
    private var lastActivityTime: Long = 0L
    private var activityPanel: RKActivityPanel? = null
    private val colorDisconnected: Int
    private val colorConnected: Int
    private val handler2: Handler
    private var connectionState: Int = 0
    private var focusHandled = false
    private lateinit var onFailureCallback: () -> Unit
    private lateinit var pendingCallback: () -> Unit
    private lateinit var onNodeSelected: (Int) -> Unit

    private fun setupNewsTicker() {
        badgeImage?.visibility = View.GONE
        badgeText?.visibility = View.GONE
        ApiClient.ActionDispatcher.fetchNews(this) { success ->
            run {
                if (success) {
                    // Keys are taken from map.size, so they stay contiguous from 0 even when an
                    // entry fails to parse. That is why nextIndex() can wrap at map.size and still
                    // hit every entry.
                    val map = LinkedHashMap<Int, NewsItem?>()
                    val session = RKApplication.sessionManager ?: throw NullPointerException()
                    val arr = session.newsArray()
                    // With no news array the callback ends here, and the badge views hidden above
                    // stay hidden.
                    if (arr == null) return@fetchNews
                    for (i in 0 until arr.length()) {
                        val str = arr.get(i).toString()
                        val jSONObject: JSONObject? = ApiService.toJsonObject(str)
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
                    // With the UI flag set, news goes to the vertical ticker and the method
                    // returns. The background rotation below therefore never starts in that case.
                    if (instance.isUiFlag()) {
                        uiHandler().post(
                            Runnable {
                                // If the ticker view is absent, nothing is started.
                                val vScrollText = findChildView(R.id.home_btn_news_text_lite) as RKVerticalScrollTextView? ?: return@Runnable
                                val textTicker = TextTicker(vScrollText, map)
                                textTicker.setInterval(5000) // 스크롤 간격을 5초로 설정
                                textTicker.setTextColor(Color.parseColor("#2196f3")) // 텍스트 색상을 파란색으로 설정
                                textTicker.setTextSize(14f) // 텍스트 크기를 14로 설정
                                textTicker.start() // 스크롤 시작
                                textTicker.setOnItemClickListener { newsId ->
                                    Analytics.Tracker.logNewsClick(newsId.toString())
                                    Navigator.Helper.openNews(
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
                    // This variable is shared by the rotation loop and the click listener, so a
                    // click opens whichever item was shown last. It stays 0 until the first item
                    // appears.
                    var currentNewsId = 0
                    val session2 = RKApplication.sessionManager ?: throw NullPointerException()
                    session2.runInBackground {
                        // Runs on a background thread for as long as getForeground(this) is true.
                        // View changes are posted through getHandler(this) because views may only
                        // be touched on the main thread. Each shown item stays for 5000 ms.
                        while (getForeground(this)) {
                            val item = map.get(nextIndex())
                            if (item != null) {
                                currentNewsId = item.id
                                getHandler(this).post(Runnable {
                                    getStatusImage(this)?.visibility = View.VISIBLE
                                    getNodeNameText(this)?.visibility = View.VISIBLE
                                    getNodeNameText(this)?.text = item.title
                                })
                                Thread.sleep(5000)
                            }
                        }
                    }
                    try {
                        getNodeNameText(this)?.setOnClickListener(View.OnClickListener { view -> run {
                            Analytics.Tracker.logNewsClick(currentNewsId.toString())
                            Navigator.Helper.openNews(
                                this,
                                currentNewsId
                            )
                        }
                        })
                    } catch (e: Exception) {
                        ErrorReporter.ErrorLogger.report(e)
                    }
                }
            }
        }
    }

    private fun registerStatusListener(listener: (Int, String) -> Unit) {
        ApiClient.ActionDispatcher.addStatusListener(this, listener)
    }

    private fun updateConnectionState(state: Int? = null) {
        synchronized(this) {
            var current = state
            if (state == null) {
                // With no explicit state, the value comes from connectedFlag: 2 when connected, 4
                // otherwise.
                current = if (connectedFlag) 2 else 4
            }
            if (connectedFlag) {
                ApiService.execute { getMainPanel(this)?.refresh() }
                if (isReady) {
                    if (connectedFlag && reconnectPending) {
                        reconnect()
                        return
                    }
                    val session = RKApplication.sessionManager ?: throw NullPointerException()
                    // A pending connect takes priority. It starts after a 1000 ms delay instead of
                    // resetting and stopping the service.
                    if (session.hasPendingConnect()) {
                        uiHandler().postDelayed({ startPendingConnect(this) }, 1000)
                    } else {
                        // Only state 2 moves the app to the background. Every other state still
                        // resets and stops the service.
                        if (current == 2) {
                            moveToBackground()
                        }
                        resetState()
                        uiHandler().post { runStopService(this) }
                    }
                } else {
                    // Before isReady, the state is only recorded on handler2 and no connect or
                    // stop action runs.
                    handler2.post { connectionState = current ?: 0 }
                }
            } else if (!isReady) {
                handler2.post { connectionState = current ?: 0 }
            }
            // suppressNextDisconnect swallows exactly one state 4 and then clears itself. A retry
            // happens only when connectMode() is 1 and retryCount is above 0.
            if (current == 4) {
                if (suppressNextDisconnect) {
                    suppressNextDisconnect = false
                } else {
                    val session = RKApplication.sessionManager ?: throw NullPointerException()
                    if (session.connectMode() == 1 && retryCount > 0) {
                        tryConnect()
                        handler2.post { getOnNodeSelected(this).invoke(1) }
                    }
                }
            }
        }
    }

    private fun initializeAppState() {
        handler2.post {
            // Set before the connection observer is registered. scheduleInitialLoad polls this
            // flag before calling tryConnect.
            setLoadingPending(this, true)
            val instance = RKApplication.instance
            if (instance == null) throw NullPointerException()
            instance.observeConnection { state, skipCheck ->
                setSkipNodeCheck(skipCheck)
                setReloadPending(this, true)
                // State 5 resets the connection and skips both the state update and the
                // auto-connect.
                if (state == 5) {
                    resetConnection(this)
                    return@observeConnection
                }
                updateConnectionState(state)
                runAutoConnect(this)
            }
        }
    }

    private fun startLogService() {
        val session = RKApplication.sessionManager
        if (session == null) throw NullPointerException()
        if (session.isLogSceneEnabled()) {
            try {
                headerLayout?.setBackgroundResource(2131231061)
                // Settings.canDrawOverlays exists from API 23. On older versions the service
                // starts without an overlay check.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (Settings.canDrawOverlays(this)) {
                        startService(Intent(this, RKLogSceneUtils::class.java))
                    } else {
                        // Without overlay permission, the settings screen opens for this package.
                        // The result returns with request code 25003.
                        val intent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
                        // Produces "package:" followed by this app's package name, so settings
                        // opens on this app's entry.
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
        // The dialog is shown only when hasPendingUpdate() is true. It is posted to the UI handler
        // so it can be called off the main thread.
        if (hasPendingUpdate()) {
            uiHandler().post(Runnable {
                val builder = AppDialog.AlertDialogBuilder(this)
                builder.setMessage(2131624535)
                builder.setPositiveButton(2131624263,
                    DialogInterface.OnClickListener { _, _ -> PermissionHelper.openSettings(this) })
                builder.setOnCancelListener(DialogInterface.OnCancelListener {
                    uiHandler().postDelayed({ launchPrimaryFlow() }, 3000)
                })
                builder.setNegativeButton(2131624541)
                builder.setCancelable(false)
                val dialog = builder.create()
                dialog.show()
            })
        }
    }

    private fun updateTrialBanner() {
        // The layout is hidden first. The banner below appears only while trialRemaining() is
        // under 259200.
        contentLayout2?.visibility = View.INVISIBLE
        handler2.post(Runnable {
            val session = RKApplication.sessionManager ?: throw NullPointerException()
            if (session.trialRemaining() < 259200) {
                getCountrySelectLayout(this)?.visibility = View.VISIBLE
                getBadgeLabel(this)?.apply {
                    text = DensityUtils.formatRemaining(RKApplication.sessionManager!!.trialRemaining())
                }
                // A remaining value of 0 or less replaces the formatted time with a fixed text.
                // For example, 0 is first formatted and then overwritten.
                if (RKApplication.sessionManager!!.trialRemaining() <= 0) {
                    getBadgeLabel(this)?.text = getText(2131624557)
                }
            }
        })
    }

    private fun scheduleInitialLoad() {
        // The flag is set before the trial checks, so every later call returns here even when no
        // connect was started.
        if (isRetryPending) return
        isRetryPending = true
        val session = RKApplication.sessionManager
        if (session == null) throw NullPointerException()
        if (session.isTrial()) {
            val session2 = RKApplication.sessionManager
            if (session2 == null) throw NullPointerException()
            // A connect is scheduled only for a trial session with time remaining above 0.
            if (session2.trialRemaining() > 0) {
                val session3 = RKApplication.sessionManager
                if (session3 == null) throw NullPointerException()
                session3.runInBackground {
                    // Polls every 100 ms until the loading flag is set by initializeAppState.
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
}
