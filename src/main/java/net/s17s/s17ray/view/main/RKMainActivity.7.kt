package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.RelativeLayout
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.a.ApiClient
import net.s17s.s17ray.a.ConnectionStats
import net.s17s.s17ray.a.LocalStore
import net.s17s.s17ray.a.Navigator
import net.s17s.s17ray.c.Logger
import net.s17s.s17ray.utils.Analytics
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.LayoutState
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.utils.Utils
import net.s17s.s17ray.view.animation.RKMainScaleAnimation
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.secondary.DrawerMenu
import org.json.JSONObject
import kotlin.math.abs

class RKMainActivity : RKActivityBase() {

    private var userRedPoint : View?=null
    private var drawerLayout : DrawerLayout?=null

    private val handler =  Handler(Looper.getMainLooper())
    private var otherTask: Runnable?= null

    private var connectInProgress = false
    private var isUserStopped = false
    private var connectedFlag = false
    private var isCoreRunning = false
    private var coreInitialized = false
    private var isAutoNodesFinished = false
    private var autoNodeIndex = 0
    private var layoutState: LayoutState? = null
    private var lastConnectInfo: JSONObject? = null
    private var animator: ValueAnimator? = null
    private var fadeAnimation: AlphaAnimation? = null
    private var drawerMenu: DrawerMenu? = null
    private lateinit var refreshUi: () -> Unit

    private fun cancelAnimations(view: View?){
        animator?.cancel()
        fadeAnimation?.cancel()
        view?.clearAnimation()
    }

    private fun startAlphaAnimation(view: View?) {
        // Only one infinite animator may drive the alpha, so any earlier animator and fade are
        // cancelled before a new one is created.
        cancelAnimations(view)
        val origin = if (view != null) view.alpha else 0f
        // Values within 0.3 of 0.5 are shifted and everything else pulses towards 0.5. For
        // example, 0.3 goes to 0.5, 0.6 goes to 0.3, and 1.0 goes to 0.5.
        val result =
            if (abs(0.5f - origin) < 0.3f) (if (origin < 0.4f) origin + 0.2f else if (origin >= 0.4f) origin -0.3f else 0.5f) else 0.5f
        animator = ValueAnimator.ofFloat(origin, result)
        animator?.addUpdateListener(AlphaUpdateListener(view))
        animator?.setDuration(500)
        animator?.setRepeatMode(ValueAnimator.REVERSE)
        // With REVERSE and INFINITE the alpha swings between origin and result until
        // cancelAnimations runs.
        animator?.setRepeatCount(ValueAnimator.INFINITE)
        animator?.start()
        findViewById<RKMainScaleAnimation>(R.id.home_btn_conn_animation_lite)?.startAnim()
    }

    private fun showMainOrGuide() {
        if (RKApplication.getSession()!!.getStartMode() != 1) {
            refreshUi()
        } else {
            Navigator.openStartPage(this)
        }
    }

    private fun postConnectResult() {
        handler.postDelayed({
            // The result is replayed through onActivityResult with request code 27004 and -1,
            // which is Activity.RESULT_OK, 100 ms later on the main looper.
            onActivityResult(27004, -1, null)
        }, 100L)
    }

    private fun openProfile() {
        Navigator.openProfile(this)
    }

    private fun stopCoreService(skipReport: Boolean = false) {
        if (isCoreRunning) {
            connectedFlag = false
            RKApplication.getApplication()!!.setConnected(false)
            layoutState?.release()
            layoutState = null
            RKApplication.getApplication()!!.getCoreContext().stop()
            if (!skipReport) {
                if (RKApplication.getApplication()!!.isConnected()) {
                    ApiClient.reportConnection(ConnectionStats.getReport()) { _, _ -> }
                } else {
                    ApiClient.reportConnectFailure(lastConnectInfo) { _, _ -> }
                }
            }
        }
    }

    private fun checkSession(silent: Boolean = false) {
        ApiClient.fetchNodes(this) { _, _ ->
            onNodesLoaded()
        }
        ApiClient.verifySession(this) { code, res ->
            if (code == 200) {
                RKApplication.getSession()!!.setSessionRetryCount(0)
                onSessionVerified()
                if (RKApplication.getSession()!!.hasPendingNotice()) {
                    RKApplication.getSession()!!.setPendingNotice(false)
                    showPendingNotice()
                }
                Analytics.logEvent(EventType.CHECK_APP_VERSION)
            } else if (code != 0 && !silent) {
                Utils.runAsync {
                    val json = Utils.parseJson(res)
                    // A missing body or errCode gives 0, which falls outside 3305..3306 and takes
                    // the generic error branch.
                    val errCode = json?.getInt("errCode") ?: 0
                    // 3305..3306: session invalid
                    if (3305 > errCode || 3306 < errCode) {
                        showError(res)
                        if (code == 404) {
                            // This callback runs on a background thread, so the core is stopped on
                            // the main looper. The relogin is delayed 1 s so the stop is queued
                            // first.
                            handler.post {
                                stopCoreService()
                            }
                            handler.postDelayed({
                                LocalStore.setToken("")
                                Navigator.relogin(this)
                            }, 1000L)
                        }
                    } else {
                        // Once the count exceeds 5, no toast, stop or relogin happens. Only a 200
                        // response resets the count to 0.
                        if (RKApplication.getSession()!!.getSessionRetryCount() > 5) {
                            handler.postDelayed({ }, 300L)
                        } else {
                            val session = RKApplication.getSession()!!
                            session.setSessionRetryCount(session.getSessionRetryCount() + 1)
                            val message = json?.getString("errMsg") ?: getString(R.string.tip_sessioninvalid)
                            showToast(message)
                            handler.post {
                                stopCoreService()
                            }
                            handler.postDelayed({
                                LocalStore.setToken("")
                                Navigator.relogin(this)
                            }, 1000L)
                        }
                    }
                }
            }
        }
    }

    private fun autoConnectIfNeeded() {
        if (isCoreRunning) {
            return
        }
        if (!RKApplication.getSession()!!.isAutoConnect()) {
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
        stopCoreService()
        Analytics.reset()
        RKApplication.getSession()!!.clearUser {
            // wait up to about 5 seconds for the connection state to reach 4
            var i = 0
            // The loop runs at most 51 times at 100 ms each, about 5.1 s, and blocks the thread
            // running this callback.
            while (connectionState != 4 && i <= 50) {
                Thread.sleep(100L)
                i++
            }
            LoadingHelper.show(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View)
            ApiClient.logout { code, s ->
                LoadingHelper.hide(findViewById<RelativeLayout>(R.id.rk_parent_layout) as View)
                // Codes 200 through 300 inclusive count as success. Code 0 gets a fixed string
                // resource instead of the server error.
                if (200 > code || 300 < code) {
                    if (code == 0) {
                        showToastRes(2131624507)
                    } else {
                        showError(s)
                    }
                } else {
                    LocalStore.setToken("")
                    Navigator.openLogin(this, 23002)
                }
            }
        }
    }

    private fun connectNextNode(): Boolean {
        // Node fallback only applies when autoRetryMode is 1. Otherwise the caller gets false and
        // no node is tried.
        if (RKApplication.getSession()!!.autoRetryMode() != 1) {
            return false
        }
        val rns = RKApplication.getSession()!!.getAutoNodes()
        val report = RKApplication.getSession()!!.getNodeReport()
        val size = rns.size
        if (report != null) {
            Utils.runAsync {
                Logger.log("auto nodes: ${rns.size}, report: ${report.length()}")
            }
        }
        // Nodes are tried in list order, one per call. The index moves past a node only after its
        // connect is started, and true means another attempt is underway.
        if (size > 0 && autoNodeIndex < size) {
            connectNode(rns[autoNodeIndex])
            autoNodeIndex++
            return true
        }
        // When the list is exhausted, autoNodeIndex is not reset here, so later calls keep landing
        // in this branch. An empty list triggers a fresh node fetch.
        if (size <= autoNodeIndex) {
            isAutoNodesFinished = true
            layoutState?.release()
            ConnectionStats.clear()
            if (size == 0) {
                showLoading()
                ApiClient.fetchNodes(this) { code, _ ->
                    if (code <= 0) {
                        showToastRes(2131624507)
                    }
                    hideLoading()
                }
            } else {
                showToastRes(2131624563)
            }
        }
        return false
    }

    private fun handleAppData() {
        val flag = RKApplication.getSession()!!.isAppDataReady()
        // The UI refresh and core reload are posted to the main looper, so handleAppData can be
        // called from any thread.
        val onReady = {
            handler.post {
                Utils.dismissProgress()
                refreshUi()
                refreshAccountView()
                refreshNodeView()
                loadAds {
                    showAds()
                }
                reloadCore()
            }
        }
        if (!flag) {
            Logger.log("handleAppData  flag: $flag")
            Navigator.openLaunch(this)
        } else {
            onReady()
        }
    }

    private fun reloadCore() {
        if (coreInitialized) {
            // Reload failures are logged and swallowed, so a bad core state never propagates out
            // of handleAppData.
            try {
                RKApplication.getApplication()!!.getCoreContext().reload()
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    private fun hasNewVersion(): Boolean {
        // Both conditions are required, so a latest version of 0 or below never counts as new,
        // even when versionCode() is lower.
        if (RKApplication.getSession()!!.getLatestVersionCode() > ApiClient.versionCode()) {
            if (RKApplication.getSession()!!.getLatestVersionCode() > 0) {
                return true
            }
        }
        return false
    }

    private fun updateUserRedPoint(): Boolean {
        val readVersion = LocalStore.getReadCardVersion()
        // A null session counts as card version 0, which always hides the red point.
        val cardVersion = RKApplication.getSession()?.getUserCardVersion() ?: 0
        if (readVersion < cardVersion && cardVersion > 0) {
            // Visibility changes are posted to the main handler, so callers may be off the UI
            // thread.
            mainHandler().post {
                userRedPoint?.visibility = View.VISIBLE
                findViewById<View>(R.id.user_card_rp)?.visibility = View.VISIBLE
            }
            return true
        }
        mainHandler().post {
            userRedPoint?.visibility = View.INVISIBLE
            findViewById<View>(R.id.user_card_rp)?.visibility = View.INVISIBLE
        }
        return false
    }

    private fun initDrawerMenu() {
        drawerMenu = DrawerMenu()
    }
}

private class AlphaUpdateListener(private val targetView: View?) :
    ValueAnimator.AnimatorUpdateListener {
    /**
     * onAnimationUpdate 在动画更新时被调用，用于更新视图的透明度。
     * @param animation ValueAnimator类型，代表动画对象。
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // 检查目标视图是否已设置，如果已设置，则更新其透明度。
        if(targetView!=null){
            // The cast holds because the animator is built with ValueAnimator.ofFloat.
            targetView.setAlpha(animation.animatedValue as Float)
        } }
}
