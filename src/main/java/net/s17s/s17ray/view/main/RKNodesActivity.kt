/*
 * Shows the node list screen as three tabs (all, recommended, VIP), each a NodeListFragment built
 * from the session's node JSON. onCreate builds the title bar and the tab buttons, and onStart
 * loads the nodes. When the session already holds them the screen refreshes at once; otherwise it
 * fetches them behind a loading view. Every refresh is posted to the handler, restyles the tab
 * buttons and puts the selected tab's fragment in the container. selectedTab and previousTab, both
 * TabType ordinals, are shared by the click handlers and showFragment, which picks the slide
 * direction from them.
 */
package net.s17s.s17ray.view.main

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.ui.nodes.NodeListFragment
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.view.base.RKActivityBase
import org.json.JSONArray

class RKNodesActivity : RKActivityBase() {
    private var titleContainer: LinearLayout? = null
    /**
     * Parallel lists indexed by TabType ordinal and filled by inflateTitleButtons: each tab's root
     * view, icon and label.
     */
    private var titleButtons = ArrayList<View>()
    private var titleIcons = ArrayList<View>()
    private var titleLabels = ArrayList<View>()
    /**
     * Number of tab buttons inflated, one for each TabType value and for each entry in the name
     * lists.
     */
    private val titleCount = 3
    /**
     * Drawable and string resource names, looked up by name at runtime and indexed by TabType
     * ordinal; fillTabData must fill them before inflateTitleButtons reads them.
     */
    private var selectedIconNames = ArrayList<String>()
    private var unselectedIconNames = ArrayList<String>()
    private var titleStrings = ArrayList<String>()

    private var fragmentContainerId: Int = 0
    private var recommendFragment: NodeListFragment? = null
    private var vipFragment: NodeListFragment? = null
    private var allFragment: NodeListFragment? = null

    enum class TabType {
        ALL, RECOMMEND, VIP
    }

    /**
     * Both start on RECOMMEND, so the first showFragment runs with no slide animation.
     */
    private var selectedTab = TabType.RECOMMEND.ordinal
    private var previousTab = TabType.RECOMMEND.ordinal
    /**
     * Node JSON taken from the session; each fragment receives it as a string in its arguments.
     */
    private var nodesData: JSONArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nodes)
        findViewById<View>(R.id.layout_title_bg).setBackgroundColor(resources.getColor(R.color.title_bg))
        (findViewById<View>(R.id.title_name) as TextView).setTextColor(resources.getColor(R.color.title_text_color))
        (findViewById<View>(R.id.select_title) as ImageButton).setImageResource(R.drawable.icon_back)

        (findViewById<View>(R.id.title_name) as TextView).text = getString(R.string.action_nodes)
        (findViewById<View>(R.id.select_title) as ImageButton).setOnClickListener { finish() }
        // Order matters: the container and the name lists must exist before the buttons are
        // inflated, and the buttons must exist before their listeners are bound.
        initViews()
        fillTabData()
        inflateTitleButtons()
        bindTitleClicks()
    }

    override fun onStart() {
        loadNodes()
        super.onStart()
    }

    /**
     * Runs on every onStart, so returning to the screen reads the session again and queues a
     * refresh.
     */
    private fun loadNodes() {
        val session = RKApplication.sessionManager

        // An empty recommended list is fetched on its own; on HTTP 200 all fragments are dropped
        // so they are rebuilt from the updated session.
        if (session!!.recommendNodes.size == 0) {
            ErrorLogger.log("recommend nodes is null")
            ApiClient.fetchRecommendNodes(this) { code, _ ->
                if (code == 200) {
                    resetAndReload()
                }
            }
        }

        RKApplication.sessionManager!!.mainActivity?.refreshNodeStatus()
        nodesData = RKApplication.sessionManager!!.nodesData

        // Only a missing node array triggers this fetch; the callback hides the loading view and
        // rebuilds whatever the response code is.
        if (nodesData == null) {
            //增加loading效果
            LoadingHelper.showLoading(findViewById<View>(R.id.layoutt_nodes_bg) as LinearLayout)

            ApiClient.fetchNodes(this) { _, _ ->
                LoadingHelper.hideLoading(findViewById<View>(R.id.layoutt_nodes_bg) as LinearLayout)
                nodesData = RKApplication.sessionManager!!.nodesData
                // Fragments built before this answer (the recommended nodes may come first) hold no data.
                resetAndReload()
            }
        } else {
            // The data is already present, so any fragments built earlier are reused.
            scheduleRefresh()
        }
    }

    /**
     * Clearing the three fragments makes ensureFragments build new ones from the current nodesData
     * on the next showFragment.
     */
    private fun resetAndReload() {
        recommendFragment = null
        vipFragment = null
        allFragment = null
        scheduleRefresh()
    }

    private fun scheduleRefresh() {
        // Posting defers the restyle and fragment swap until the current callback has returned,
        // and runs them on the handler's thread.
        handler.post {
            updateTitleStyles()
            showFragment()
        }
    }

    /**
     * Creates only the fragments that are null, each with the same data string and its own TabType
     * ordinal under "type"; existing fragments keep their earlier arguments.
     */
    private fun ensureFragments() {
        if (recommendFragment == null) {
            val args = Bundle()
            args.putString("data", nodesData.toString())
            args.putInt("type", TabType.RECOMMEND.ordinal)
            recommendFragment = NodeListFragment()
            recommendFragment?.arguments = args
        }
        if (vipFragment == null) {
            val args = Bundle()
            args.putString("data", nodesData.toString())
            args.putInt("type", TabType.VIP.ordinal)
            vipFragment = NodeListFragment()
            vipFragment?.arguments = args
        }

        if (allFragment == null) {
            val args = Bundle()
            args.putString("data", nodesData.toString())
            args.putInt("type", TabType.ALL.ordinal)
            allFragment = NodeListFragment()
            allFragment?.arguments = args
        }
    }

    /**
     * Maps selectedTab to its fragment, and any other value falls back to the ALL fragment;
     * ensureFragments must run first.
     */
    private fun currentFragment(): Fragment {
        when (selectedTab) {
            TabType.RECOMMEND.ordinal -> return recommendFragment!!
            TabType.VIP.ordinal -> return vipFragment!!
            TabType.ALL.ordinal -> return allFragment!!
            else -> return allFragment!!
        }
    }

    private fun initViews() {
        titleContainer = findViewById<View>(R.id.layout_nodes_title_bg) as LinearLayout
        fragmentContainerId = R.id.layout_nodes_fragment_bg
    }

    private fun fillTabData() {
        // Adding at index 0, 1, 2 in this order works only because ALL, RECOMMEND and VIP have
        // ordinals 0, 1 and 2; starting at index 1 on the empty list would throw
        // IndexOutOfBoundsException.
        selectedIconNames.add(TabType.ALL.ordinal, "icon_qb_blue")
        selectedIconNames.add(TabType.RECOMMEND.ordinal, "icon_tuij_blue")
        selectedIconNames.add(TabType.VIP.ordinal, "icon_vip")

        unselectedIconNames.add(TabType.ALL.ordinal, "icon_qb_grey")
        unselectedIconNames.add(TabType.RECOMMEND.ordinal, "icon_tuij_grey")
        // VIP uses the same drawable whether or not it is selected.
        unselectedIconNames.add(TabType.VIP.ordinal, "icon_vip")

        titleStrings.add(TabType.ALL.ordinal, "nodes_title_all")
        titleStrings.add(TabType.RECOMMEND.ordinal, "nodes_title_recommend")
        titleStrings.add(TabType.VIP.ordinal, "nodes_title_vip")
    }

    private fun inflateTitleButtons() {
        for (i in 0 until titleCount) {
            // With attachToRoot false the view gets the container's layout params but is not
            // attached; it is added on the next line.
            val buttonView = LayoutInflater.from(this).inflate(R.layout.adapter_nodes_title, titleContainer, false)
            titleContainer?.addView(buttonView)
            titleButtons.add(i, buttonView)

            val icon = buttonView.findViewById<View>(R.id.img_title_nodes_adapter) as ImageView
            // Every button starts with its grey icon; updateTitleStyles applies the selected look
            // afterwards.
            icon.setImageResource(resources.getIdentifier(unselectedIconNames[i], "drawable", packageName))

            titleIcons.add(i, icon)
            val label = buttonView.findViewById<View>(R.id.nodes_title_adapter_text) as TextView
            // the title is looked up as a string resource by name
            label.setText(resources.getIdentifier(titleStrings[i], "string", packageName))
            titleLabels.add(i, label)
        }
    }

    private fun bindTitleClicks() {
        for (index in titleButtons.indices) {
            val view = titleButtons[index]
            // The captured index equals the tab's TabType ordinal, since the buttons were inflated
            // in ordinal order.
            view.setOnClickListener {
                previousTab = selectedTab
                selectedTab = index
                updateTitleStyles()
                showFragment()
            }
        }
    }

    private fun updateTitleStyles() {
        // Only the button at selectedTab gets the selected icon, text colour and border; every
        // other button gets the unselected set.
        for (index in titleButtons.indices) {
            val view = titleButtons[index]
            val icon = titleIcons[index] as ImageView
            val label = titleLabels[index] as TextView
            if (index == selectedTab) {
                icon.setImageResource(resources.getIdentifier(selectedIconNames[index], "drawable", packageName))
                label.setTextColor(resources.getColor(R.color.title_btn_selected))
                view.setBackgroundResource(R.drawable.rk_selected_nodes_title_border)
            } else {
                icon.setImageResource(resources.getIdentifier(unselectedIconNames[index], "drawable", packageName))
                label.setTextColor(resources.getColor(R.color.title_btn_unselected))
                view.setBackgroundResource(R.drawable.rk_unselected_nodes_title_border)
            }
        }
    }

    private fun showFragment() {
        ensureFragments()
        val currentFragment = currentFragment()
        val fragmentManager = fragmentManager
        val transaction = fragmentManager.beginTransaction()

        // Example: going from ALL (0) to VIP (2) slides the new fragment in from the right, and
        // VIP to RECOMMEND (1) slides it in from the left. Tapping the tab that is already
        // selected sets both values equal, so no animation is used.
        if (previousTab != selectedTab) {
            if (previousTab < selectedTab) {
                transaction.setCustomAnimations(R.animator.slide_from_right, R.animator.slide_to_left)
            } else {
                transaction.setCustomAnimations(R.animator.slide_from_left, R.animator.slide_to_right)
            }
        }
        // replace removes whatever fragment is in the container and adds this one.
        transaction.replace(fragmentContainerId, currentFragment)
        // A fetch may answer after the screen was left and its state saved.
        transaction.commitAllowingStateLoss()
    }
}
