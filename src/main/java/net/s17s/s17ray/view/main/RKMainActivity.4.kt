package net.s17s.s17ray.view.main

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.Toast
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.core.AppPrefs
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.core.NodeApi
import net.s17s.s17ray.core.NodeConfigStore
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.LayoutState
import net.s17s.s17ray.view.base.RKActivityBase
import org.json.JSONObject

/**
 * 应用主界面 Activity
 */
class RKMainActivity : RKActivityBase() {

    private var checkPending = false
    private var busy = false
    private var connectTask: LayoutState? = null
    private var connectInProgress = false
    private var active = false
    private var isAutoNodesFinished = false
    private var retryCount = 0
    private var currentNode: String? = null
    private var autoConnectEnabled = false
    private var configJson: JSONObject? = null
    private var closing = false
    private var lastActivityTime = 0L

    /**
     * 按设置在 500ms 后切换到后台并显示提示。
     */
    private fun moveToBackground() {
        val mgr = RKApplication.sessionManager!!
        if (mgr.isAutoBackground()) {
            // The move happens after 500 ms and only when auto-background is enabled.
            handler().postDelayed({
                moveTaskToBack(true)
                Toast.makeText(this, getString(2131624058), Toast.LENGTH_SHORT).show()
            }, 500L)
        }
    }

    /**
     * 两个节点值为空或不一致时调用 checkAppVersion2()。
     */
    private fun checkNodeChanged() {
        val mgr = RKApplication.sessionManager!!
        val saved = mgr.getSavedNode()
        val newNode = mgr.getLatestNode()
        // Empty values are checked before toInt, so only two non-empty values that are numerically
        // equal skip the call. For example "07" and "7" count as the same node, while an empty
        // value on either side always calls checkAppVersion2().
        if (saved != "" && newNode != "" && saved.toInt() == newNode.toInt()) {
            return
        }
        checkAppVersion2()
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
            RKApplication.instance!!.setMainPending(false)
            connectTask = null
            handler().post {
                showPlacards()
            }
        }

        // A null status or a missing country does not count as "cn", so the network check runs.
        val isChina = getNodeStatus()?.getString("country")?.lowercase() == "cn"

        if (isChina) {
            callback()
            return
        }

        // These flags are set before the check starts, so a second call returns at the busy guard
        // and connectIfReady stops at its busy/connectInProgress check.
        connectInProgress = true
        RKApplication.instance!!.setMainPending(true)

        EventTracker.track(EventType.SMART_CONNECT_CHECK_NETWORK)

        busy = true
        val state = LayoutState(this)
        connectTask = state
        state.setCallback(object : LayoutState.Callback {
            override fun onReady() {
                handler().post {
                    tryConnect()
                    if (RKApplication.instance!!.isUiFlag() && NodeConfigStore.getActiveNodeAccount() != null) {
                        val account = NodeConfigStore.getActiveNodeAccount()!!
                        val checked = account.getCheckedNodes()
                        // The account is added to the used list only once its checked plus failed
                        // nodes cover the whole node list. For example, with 5 nodes, 2 failed and
                        // 3 checked, "id," is appended with a trailing comma.
                        checked.add(RKApplication.sessionManager!!.getCurrentNode())
                        // 所有节点都已记录时，把该账号记入已用列表
                        if (RKApplication.sessionManager!!.getNodeList().size ==
                            account.getFailedNodes().size + account.getCheckedNodes().size
                        ) {
                            val manager = RKApplication.sessionManager!!
                            manager.setUsedAccountIds(manager.getUsedAccountIds() + account.getId() + ",")
                        }
                        connectNextNode()
                        return@post
                    }

                    // In node mode 1 nothing further happens here. Otherwise members use check 4
                    // and others use check 3.
                    if (RKApplication.sessionManager!!.getNodeMode() != 1) {
                        if (RKApplication.sessionManager!!.isMember()) {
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
                // Cancel runs the same end callback as the "cn" path, which clears busy and the
                // pending flag.
                callback()
            }
        })

        // 1 秒后开始检测
        handler().postDelayed({
            // If auto nodes finished during the 1 s delay, the connection is reset instead of
            // starting the check.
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
            // The tip is marked as shown before the dialog opens, so it appears only once. The
            // callback runs on dismiss, which includes after the "go" button.
            AppPrefs.setProxyTipPending()
            val builder = AppDialog.Builder(this)
            builder.setTitle("")
            builder.setMessage("什么是代理？")
            builder.setPositiveButton(
                "去看看",
                DialogInterface.OnClickListener { _, _ ->
                    Navigator.open(this, 21012)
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
        // For a count of zero or less the dialog offers only a shutdown button, so the callback
        // never runs on this path.
        if (mgr.getAvailableNodeCount() <= 0) {
            val builder = AppDialog.Builder(this)
            builder.setTitle(2131624535)
            builder.setMessage(2131624500)
            builder.setNegativeButton(
                2131624476,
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
    private fun connectIfReady(onlyInit: Boolean): Boolean {
        // 检查网络状态，无网络则提示
        val cm = RKApplication.instance!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network: NetworkInfo? = cm.getActiveNetworkInfo()
        val networkAvailable = network != null && network.isAvailable()

        if (!networkAvailable) {
            showToastRes(2131624563)
            return false
        }

        if (!onlyInit) {
            // closing is cleared 5 s after the last attempt. An attempt at t=0 blocks retries
            // until t=5000, and one at t=6000 goes through.
            if (System.currentTimeMillis() - lastActivityTime > 5000) {
                closing = false
            }
            if (isAutoNodesFinished) {
                resetConnection()
                return false
            }
            if (closing || !autoConnectEnabled) {
                return false
            }
            if (busy || connectInProgress) {
                return false
            }

            if (hasPendingUpdate()) {
                requireLogin()
                return false
            }

            // The timestamp and closing are set before the request, so repeated taps within 5 s
            // are rejected.
            lastActivityTime = System.currentTimeMillis()
            closing = true
            setConnectState(1)
            currentNode = RKApplication.sessionManager!!.getCurrentNode()
        }

        // This guard also applies when onlyInit is true, so only one request is in flight at a
        // time.
        if (active) {
            // 已经在请求中，不重复执行
            return false
        }

        // A pending check is used once. It sets retryCount to 1 and skips the version check.
        if (checkPending) {
            checkPending = false
            retryCount = 1
        } else if (RKApplication.sessionManager!!.getNodeMode() == 1 && !RKApplication.instance!!.isUiFlag()) {
            RKApplication.sessionManager!!.setCurrentNode(currentNode)
            val v = checkAppVersion()
            if (!v) {
                retryCount = 0
                // A failed version check aborts the attempt and zeroes retryCount.
                resetConnection()
                return false
            }
        }

        if (!isNodeInConfig() && !RKApplication.instance!!.isUiFlag()) {
            updateConnectionState()
        }

        connectInProgress = true
        RKApplication.instance!!.setMainPending(true)
        active = true

        if (RKApplication.instance!!.isUiFlag()) {
            NodeConfigStore.fetch { i, json ->
                closing = false
                // active is cleared first in each callback, so later retries pass the active
                // guard.
                active = false

                if (i == -1) {
                    resetConnection()
                    return@fetch
                }

                if (isAutoNodesFinished) {
                    resetConnection()
                    return@fetch
                } else if (NodeConfigStore.getActiveNodeAccount() != null && i == 200) {
                    val jo = ApiService.parseJson(json)
                    // A reply that cannot be parsed gives maxAge 0. Zero is handled as a failure,
                    // and only a positive value fetches the config.
                    val maxAge = jo?.getInt("max_age") ?: 0
                    if (maxAge > 0) {
                        Analytics.logSuccess()
                        fetchConfig()
                    } else {
                        Analytics.logError("maxage < 0 $maxAge")
                        handler().post {
                            setActive(false)
                            RKApplication.instance!!.setMainPending(false)
                            setConnectState(4)
                            showToastRes(2131624500)
                        }
                    }
                } else if (i == -1004) {
                    Analytics.logError("system_time_error")
                    handler().post {
                        setActive(false)
                        RKApplication.instance!!.setMainPending(false)
                        systemTimeError = true
                        setConnectState(4)
                        showAlertRes(2131624423)
                    }
                } else {
                    setActive(false)
                    RKApplication.instance!!.setMainPending(false)
                    setConnectState(4)

                    // On this path -1001 always uses check 2, whatever the membership.
                    if (i == -1001) {
                        checkNodeAvailable(2)
                    } else {
                        val jo = ApiService.parseJson(json)
                        // An empty errMsg shows the generic toast. Otherwise the raw reply goes to
                        // showErrMsg().
                        val errMsg = if (jo != null) jo.getString("errMsg") ?: "" else ""
                        if (errMsg.isEmpty()) {
                            showToastRes(2131624507)
                        } else {
                            showErrMsg(json)
                        }
                    }
                }
            }
        } else {
            NodeApi.sync(configJson) { i, json ->
                synchronized(this) {
                    closing = false
                    active = false

                    if (isAutoNodesFinished) {
                        if (RKApplication.sessionManager!!.getNodeMode() == 1) {
                            // This restores the node saved before the version check in
                            // connectIfReady().
                            RKApplication.sessionManager!!.setCurrentNode(currentNode)
                        }
                        resetConnection()
                    } else if (i == 200) {
                        val jo = ApiService.parseJson(json)
                        val maxAge = jo?.getInt("max_age") ?: 0
                        if (maxAge > 0) {
                            fetchConfig()
                        } else {
                            Analytics.logError("maxage < 0 $maxAge")
                            handler().post {
                                setActive(false)
                                RKApplication.instance!!.setMainPending(false)
                                setConnectState(4)
                                showToastRes(2131624500)
                            }
                        }
                    } else if (i == -1004) {
                        Analytics.logError("system_time_error")
                        handler().post {
                            setActive(false)
                            RKApplication.instance!!.setMainPending(false)
                            systemTimeError = true
                            setConnectState(4)
                            showAlertRes(2131624423)
                        }
                    } else {
                        // In node mode 1 a negative code retries with onlyInit set, which skips
                        // the interval and state checks. Since active was cleared above, the retry
                        // passes the active guard.
                        if (RKApplication.sessionManager!!.getNodeMode() == 1 && i < 0) {
                            connectIfReady(true)
                        } else {
                            retryCount = 0
                            setActive(false)
                            RKApplication.instance!!.setMainPending(false)
                            setConnectState(4)

                            // Members use check 2 and others use check 1.
                            if (i == -1001) {
                                if (RKApplication.sessionManager!!.isMember()) {
                                    checkNodeAvailable(2)
                                } else {
                                    checkNodeAvailable(1)
                                }
                            } else {
                                val jo = ApiService.parseJson(json)
                                val errMsg = if (jo != null) jo.getString("errMsg") ?: "" else ""
                                if (errMsg.isEmpty()) {
                                    showToastRes(2131624507)
                                } else {
                                    showErrMsg(json)
                                }
                            }
                        }
                    }
                }
            }
        }

        // True only means a request was sent, not that it succeeded.
        return true
    }

    /**
     * 更新主页 placard 的显示，版本变化时调用 showPlacards()。
     */
    private fun updatePlacards() {
        val mgr = RKApplication.sessionManager!!
        if (mgr.getPlacardCount() > 0) {
            findCachedViewById(R.id.home_rp_placard_lite)?.visibility = View.VISIBLE
            findCachedViewById(R.id.home_rp_placard)?.visibility = View.VISIBLE
        } else {
            findCachedViewById(R.id.home_rp_placard_lite)?.visibility = View.GONE
            findCachedViewById(R.id.home_rp_placard)?.visibility = View.GONE
        }
        val access = mgr.getPlacardVersion()
        // A version of "0" never shows placards. Any other version shows them when it differs from
        // the stored "placards" value.
        if (access != "0" && access != AppPrefs.getString("placards")) {
            showPlacards()
        }
    }
}
