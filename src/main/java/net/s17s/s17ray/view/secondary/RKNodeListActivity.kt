/*
 * Shows the session's node list in an expandable list and hands the chosen node's id back to the
 * caller as an activity result. onCreate binds the views, wires pull-to-refresh and calls
 * checkCurrentNode, which builds the list through initNodeList. A successful refresh rebuilds the
 * list the same way, and a HANDLE_NODETABS event builds it only when no adapter exists yet. The
 * current node is read once at construction and passed to each new adapter.
 */
package net.s17s.s17ray.view.secondary

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.analytics.AnalyticsEvent
import net.s17s.s17ray.common.json.JsonKeys
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.ui.adapter.NodeListAdapter
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.view.base.RKActivityBase
import org.json.JSONObject
import java.net.HttpURLConnection

class RKNodeListActivity : RKActivityBase() {

    private var backButton: ImageButton? = null
    private var titleView: TextView? = null
    private var nodeListView: ExpandableListView? = null
    private var scrollView: NestedScrollView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var adapter: NodeListAdapter? = null
    private var currentNode: JSONObject? = null

    /**
     * Both the direct pick and the dialog's confirm end here, so the caller always gets result
     * code 10001 with the id under the "nodeId" extra.
     */
    private fun finishWithNodeId(nodeId: String) {
        val intent = Intent()
        intent.putExtra("nodeId", nodeId)
        setResult(10001, intent)
        finish()
    }

    /**
     * A new adapter is made on each call, so a rebuild replaces the rows instead of adding to
     * them.
     */
    private fun initNodeList() {
        val bgView = findViewById<RelativeLayout>(R.id.layout_nodes_bg)
        // Cancelling before showing keeps repeated calls from stacking two loading indicators on
        // the same background.
        cancelLoading(bgView)
        showLoading(bgView)
        val nodes = RKApplication.sessionManager!!.nodeList
        // With no nodes, adapter stays null, so a later HANDLE_NODETABS event will try to build
        // the list again.
        if (nodes.size <= 0) return

        adapter = NodeListAdapter()

        // fill the adapter in the background, then attach it on the main thread
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map {
                    // This runs on an io thread, and the adapter is attached to the view only
                    // after it finishes.
                    adapter?.setCurrentNode(currentNode)
                    adapter?.setData(nodes)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A null indicator removes the default expand arrow from the groups.
                    nodeListView?.setGroupIndicator(null)
                    nodeListView?.setAdapter(adapter)
                    cancelLoading(bgView)
                }

        // Returning true consumes the tap, so tapping a group header only expands it and never
        // collapses it.
        nodeListView?.setOnGroupClickListener { _, _, position, _ ->
            nodeListView?.expandGroup(position, true)
            true
        }

        nodeListView?.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            if (adapter?.isChildSelected(groupPosition, childPosition) == true) {
                // Tapping the child that is already selected just collapses its group, and
                // returning false leaves the rest of the click to the list view.
                adapter?.collapseGroup(groupPosition)
                return@setOnChildClickListener false
            }

            RKApplication.sessionManager!!.tabIndex = 0

            // If the adapter has no node at this position, the tap is consumed and the screen
            // stays open.
            val node = adapter?.getChildNode(groupPosition, childPosition) ?: return@setOnChildClickListener true

            val valid = adapter?.isNodeValid(node) == true

            if (!valid) {

                val alertDialog = AppDialog(this@RKNodeListActivity)
                alertDialog.setTitle(R.string.unavailable_nodes)
                alertDialog.setPositiveButton(R.string.sure, DialogInterface.OnClickListener { _, _ ->
                    RKApplication.sessionManager!!.saveNode(node)
                    val nodeId = node.getString(JsonKeys.nodeIdKey())
                    finishWithNodeId(nodeId)
                    Analytics.track(AnalyticsEvent.EVENT_NORMAL_NODE)
                })
                alertDialog.create().show()
                return@setOnChildClickListener true
            }
            val nodeId:String = node.getString(JsonKeys.nodeIdKey())
            finishWithNodeId(nodeId)
            Analytics.track(AnalyticsEvent.EVENT_NORMAL_NODE)
            true
        }
    }

    private fun setupRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout?.setOnRefreshListener {
                // The spinner is stopped at once, and the response code is acted on 200 ms later
                // through the handler.
                ApiClient.fetchNodes(this@RKNodeListActivity) { code, _ ->
                    handler.post { if (swipeRefreshLayout != null) swipeRefreshLayout?.isRefreshing = false }
                    handler.postDelayed({
                        when (code) {
                            HttpURLConnection.HTTP_OK -> {
                                checkCurrentNode()
                            }
                            else -> showSnackbarRes(R.string.error_refresh_nodes)
                        }
                    }, 200)
                }
            }
        }
    }

    /**
     * When there is no current node, node tabs are opened and the activity finishes, yet
     * initNodeList still runs in both cases.
     */
    private fun checkCurrentNode() {
        if (currentNode == null) {
            Navigator.openNodeTabs(this)
            finish()
        }

        initNodeList()
    }

    /**
     * init runs before onCreate, so currentNode is fixed at construction, and refreshes do not
     * update it.
     */
    init {
        //get cur node, handed to the adapter
        val mainActivity = RKApplication.sessionManager!!.mainActivity
        currentNode = mainActivity?.nodeStatus
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        EventTracker.addListener(EventType.HANDLE_NODETABS) {
            if (adapter == null) initNodeList()
        }
        setContentView(R.layout.activity_node_list_screen)

        backButton = findViewById(R.id.node_list_title_back)
        titleView  = findViewById(R.id.node_list_title_bg)
        nodeListView = findViewById(R.id.node_list_expend_list)

        swipeRefreshLayout = findViewById(R.id.node_list__srl)

        backButton?.setOnClickListener {
            finish()
        }

        setupRefresh()

        checkCurrentNode()

        titleView?.setOnClickListener {
            handler.post { scrollView?.scrollTo(0, 0) }
            // No scroll view is bound on this screen: the list itself goes back to its top.
            handler.post { nodeListView?.setSelection(0) }
        }
    }
}
