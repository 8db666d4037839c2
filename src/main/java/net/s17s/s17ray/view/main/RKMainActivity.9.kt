package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Handler
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.ViewDragHelper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.core.ApiClient
import net.s17s.s17ray.core.AppPrefs
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.core.NodeManager
import net.s17s.s17ray.guide.GuideBuilder
import net.s17s.s17ray.utils.Analytics
import net.s17s.s17ray.utils.ApiService
import net.s17s.s17ray.utils.DensityUtils
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.secondary.PanelManager
import net.s17s.s17ray.view.secondary.SecondaryPanel
import java.util.TimerTask

class RKMainActivity : RKActivityBase() {
    private val backKeyCode: Int
    private var animator: ValueAnimator? = null
    private var actionButton2: Button? = null
    private var onLeftDrawerReset: (() -> Unit)? = null
    private var contentLayout: LinearLayout? = null
    private var lastUpdateTime: Long = 0
    private var currentNodesNameText: TextView? = null
    private var guideHelper: GuideBuilder? = null
    private var userIconButton: ImageButton? = null
    private var connectButton: Button? = null
    private var pendingAction: Runnable? = null
    private var drawerPanel: PanelManager? = null
    private var guideBlocked: Boolean = false
    private var autoConnectEnabled: Boolean = false
    private var drawerItemHost: LinearLayout? = null
    private var layoutInflater: LayoutInflater? = null
    private var drawerLayout: DrawerLayout? = null
    private var userRedPoint: View? = null
    private var homeLayout: RelativeLayout? = null
    private var onItemSelected: ((Int) -> Unit)? = null
    private var badgeImage: ImageView? = null
    private var badgeText: TextView? = null
    private var otherTask: Runnable? = null
    private var homeContainer: RelativeLayout? = null
    private var secondaryPanel: SecondaryPanel? = null
    private var connIconBgView: ImageView? = null
    private var lastActivityTime: Long = 0
    private var isAutoNodesFinished: Boolean = false
    private var onDismissCallback: (() -> Unit)? = null
    private var currentPage: Int = 0
    private var checkinButton: Button? = null
    private var refreshTask: TimerTask? = null
    private val handler2: Handler = Handler()
    private var currentConfig: String? = null
    private var menuButton: ImageButton? = null
    private var accountHolder: TextView? = null
    private var currentNode: String? = null
    private var newsTextView: TextView? = null
    private var onDataLoaded: (() -> Unit)? = null
    private var connectionState: Int = 1
    private var connButton: ImageButton? = null

    private fun setupDrawer() {
        drawerLayout = findChildView(R.id.drawer_layout) as DrawerLayout?
        val layout = layoutInflater!!.inflate(R.layout.ui_user_panel, drawerItemHost, false) as LinearLayout
        contentLayout = layout
        drawerItemHost?.addView(layout)
        drawerLayout?.setFocusableInTouchMode(false)
        val spinner: ScrollView? = contentLayout?.findViewById(R.id.main_navigation_drawer_str_menu)
        spinner?.isHorizontalFadingEdgeEnabled = (false)
        // 2 is View.OVER_SCROLL_NEVER.
        spinner?.overScrollMode = (2)
        spinner?.isVerticalScrollBarEnabled = false
        drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(
                drawerView: View,
                slideOffset: Float,
            ) {
                val co: View? = getDrawerLayout(this@RKMainActivity)?.getChildAt(0)
                // The factor simplifies to slideOffset, so the drawer layout's first child shifts
                // by the visible drawer width; a 300 px drawer at offset 0.5 moves it 150 px.
                co?.translationX = drawerView.measuredWidth * (1 - (1 - slideOffset))
            }

            override fun onDrawerOpened(drawerView: View) {
                setState(this@RKMainActivity, getOpenedRequestCode(this@RKMainActivity))
                getOnSuccessCallback(this@RKMainActivity)()
                refreshDrawerContent()
                if (!AppPrefs.getBoolean("setting-guide")) {
                    val node_container: LinearLayout = findChildView(R.id.drawer_item_container) as LinearLayout
                    // The share guide appears only while the "setting-guide" flag is unset and the
                    // drawer holds more than three items.
                    if (node_container.childCount > 3) {
                        triggerShareGuide(this@RKMainActivity)
                    }
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                setState(this@RKMainActivity, getRequestCode(this@RKMainActivity))
                // Closing the drawer also dismisses any guide opened for it.
                guideHelper?.dismiss()
                getOnFailureCallback(this@RKMainActivity)()
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })
        drawerLayout?.setFitsSystemWindows(true)
        drawerLayout?.setClipToPadding(false)
        drawerLayout?.setDrawingCacheEnabled(true)
        // Widen the left drawer's edge-drag zone fivefold through ViewDragHelper's private fields.
        drawerLayout!!.javaClass.getDeclaredField("mLeftDragger").let {
            it.isAccessible = true
            it.get(drawerLayout) as ViewDragHelper
        }.let {
            it.javaClass.getDeclaredField("mEdgeSize").also { field ->
                field.isAccessible = true
                field.setInt(it, field.getInt(it) * 5)
            }
        }
        onLeftDrawerReset = { runVersionCheck(this@RKMainActivity) }
        val ui_tab_submit: Button = findChildView(R.id.left_rk_top_checkin) as Button
        ui_tab_submit.setOnClickListener {
            // Status 1 leads to the open-app or checked-in page depending on the "open_app" flag.
            // Any other status leads to the check-in page.
            if (RKApplication.logEndpoint!!.checkinStatus() == 1) {
                if (AppPrefs.getBoolean("open_app")) {
                    Navigator.showOpenAppPage(this)
                } else {
                    Navigator.showCheckedInPage(this)
                }
            } else {
                Navigator.showCheckInPage(this)
            }
        }
        if (ApiClient.isAltShareEnabled()) {
            val usercenter_share_txt: TextView? = findChildView(R.id.ui_menu_share) as TextView?
            usercenter_share_txt?.text = getText(R.string.drawer_btn_text)
        }
        val ui_tab_share: LinearLayout = findChildView(R.id.ui_btn_share) as LinearLayout
        ui_tab_share.setOnClickListener {
            invokeT1(this)
            if (ApiClient.isAltShareEnabled()) {
                invokeV1(this)
            } else {
                Navigator.showSharePage(this)
            }
        }
        val ui_tab_coupon: LinearLayout = findChildView(R.id.ui_btn_coupon) as LinearLayout
        ui_tab_coupon.setOnClickListener {
            invokeT1(this)
            runRefreshM2(this)
        }
        val ui_tab_recharge: ImageView = findChildView(R.id.ui_btn_recharge) as ImageView
        ui_tab_recharge.setOnClickListener {
            invokeT1(this)
            restartConnect(this)
        }
        val eu_right_btn: ImageButton? = findChildView(R.id.user_center_layout_title_back) as ImageButton?
        eu_right_btn?.setOnClickListener {
            invokeT1(this)
        }
        onDataLoaded = {
            getHandler(this).post {
                if (RKApplication.logEndpoint!!.checkinStatus() == 1) {
                    val usercenter_share_txt: Button? = findChildView(R.id.left_rk_top_checkin) as Button?
                    usercenter_share_txt?.text = String.format("  %s  ", getString(R.string.hold_checked))
                } else {
                    // With no check-in, plan type 0 shows the check-in label and any other type
                    // shows the balance.
                    if (RKApplication.logEndpoint!!.planType() != 0) {
                        val usercenter_share_txt: Button? = findChildView(R.id.left_rk_top_checkin) as Button?
                        usercenter_share_txt?.text = ApiService.formatAmount(
                            RKApplication.logEndpoint!!.balance()
                        ).replace(" ", "")
                    } else {
                        val usercenter_share_txt: Button? = findChildView(R.id.left_rk_top_checkin) as Button?
                        usercenter_share_txt?.setText(R.string.checkin)
                    }
                }
                val tv_total: TextView? = findChildView(R.id.left_rk_flow) as TextView?
                if (null != tv_total) {
                    tv_total.text = DensityUtils.formatFlow(RKApplication.logEndpoint!!.remainingFlow(), this@RKMainActivity)
                }
                val tv_total5: TextView? = findChildView(R.id.left_rk_flow) as TextView?
                tv_total5?.setTextColor(Color.parseColor("#808080"))
                val ll_time_left: LinearLayout? = findChildView(R.id.user_time_left) as LinearLayout?
                ll_time_left?.setOnClickListener {
                    runStatusUpdate(this@RKMainActivity)
                }
                // This must follow the flow text, colour and click listener set above, because it
                // overrides all three when no flow remains.
                if (RKApplication.logEndpoint!!.remainingFlow() <= 0) {
                    val tv_total6: TextView? = findChildView(R.id.left_rk_flow) as TextView?
                    tv_total6?.text = getText(R.string.charge_now)
                    val tv_total7: TextView? = findChildView(R.id.left_rk_flow) as TextView?
                    tv_total7?.setTextColor(Color.RED)
                    val ll_time_left2: LinearLayout? = findChildView(R.id.user_time_left) as LinearLayout?
                    ll_time_left2?.setOnClickListener {
                        invokeT1(this@RKMainActivity)
                        restartConnect(this@RKMainActivity)
                    }
                }
                // A positive VIP level selects one icon. Zero or negative selects the other.
                if (RKApplication.logEndpoint!!.vipLevel() > 0) {
                    val iv_vip_status: ImageView = findChildView(R.id.drawer_user_vip) as ImageView
                    iv_vip_status.setImageResource(R.drawable.svg_ratio_square_try_for_free)
                } else {
                    val iv_vip_status: ImageView = findChildView(R.id.drawer_user_vip) as ImageView
                    iv_vip_status.setImageResource(R.drawable.svg_pager_indicator)
                }
                val email_bind: ImageButton = findChildView(R.id.drawer_bind_mail) as ImageButton
                // The button is made visible first and hidden again for plan type 0 and unknown
                // types, so only plan type 1 leaves it shown.
                email_bind.visibility = View.VISIBLE
                when (RKApplication.logEndpoint!!.planType()) {
                    0 -> {
                        val email_bind2: ImageButton = findChildView(R.id.drawer_bind_mail) as ImageButton
                        email_bind2.visibility = View.GONE
                    }

                    1 -> {
                        val email_bind2: ImageButton = findChildView(R.id.drawer_bind_mail) as ImageButton
                        email_bind2.setImageResource(R.drawable.svg_select)
                        val email_bind3: ImageButton? = findChildView(R.id.drawer_bind_mail) as ImageButton?
                        email_bind3?.setOnClickListener {
                            runRefreshL2(this@RKMainActivity)
                        }
                    }

                    else -> {
                        val email_bind2: ImageButton? = findChildView(R.id.drawer_bind_mail) as ImageButton?
                        email_bind2?.setOnClickListener { }
                        val email_bind3: ImageButton = findChildView(R.id.drawer_bind_mail) as ImageButton
                        email_bind3.visibility = View.GONE
                    }
                }
                runCardUpdate(this@RKMainActivity)
            }
        }
    }

    private fun scheduleStatusUpdate(state: Int, txt: String? = null) {
        // Drops any update still waiting, so rapid state changes collapse into the latest one.
        pendingAction?.let { handler2.removeCallbacks(it) }
        currentConfig = txt
        pendingAction = Runnable {
            // The timestamp is taken when the runnable runs, not when it is scheduled, so a
            // delayed update records the later time.
            setTimestamp(this, System.currentTimeMillis())
            when (state) {
                1 -> {
                    // A non-empty country name wins, otherwise a placeholder string is shown. The
                    // same rule applies to state 2 with a different placeholder.
                    if (getCurrentCountry(this).isNullOrEmpty().not()) {
                        currentNodesNameText?.text = getCurrentCountry(this)
                    } else if (getCurrentCountry(this).isNullOrEmpty()) {
                        currentNodesNameText?.text = getString(R.string.settings_nick_submitting)
                    }
                }

                2 -> {
                    if (getCurrentCountry(this).isNullOrEmpty().not()) {
                        currentNodesNameText?.text = getCurrentCountry(this)
                    } else if (getCurrentCountry(this).isNullOrEmpty()) {
                        currentNodesNameText?.text = getString(R.string.settings_nick_pulling)
                    }
                    val nodePopupLayout: TextView? = findChildView(R.id.current_nodes_name) as TextView?
                    nodePopupLayout?.text = NodeManager.currentNode()?.displayName()
                    // Runs every time a state-2 update is applied, including repeats.
                    AppPrefs.onConnected()
                }

                4 -> {
                    // The switch tips are shown before the state-8 text is written.
                    if (getStopRequested(this)) {
                        showSwitchUiTips()
                    }
                    currentNodesNameText?.text = getString(R.string.state_8)
                    val app: RKApplication? = RKApplication.instance
                    // Throws if RKApplication.instance is null. When isUiFlag is set, the generic
                    // state text is cleared and the error tip goes on the node-name label instead.
                    if (app!!.isUiFlag) {
                        currentNodesNameText?.text = ""
                        val nodePopupLayout: TextView? = findChildView(R.id.current_nodes_name) as TextView?
                        nodePopupLayout?.text = getText(R.string.errors_tips_1)
                    }
                }
            }
        }
        // Updates that follow within 200 ms of the last one are delayed by 200 ms.
        if (System.currentTimeMillis() - lastUpdateTime > 200) {
            handler2.post(pendingAction)
        } else {
            handler2.postDelayed(pendingAction, 200)
        }
    }

    private fun setupHome() {
        homeLayout = layoutInflater!!.inflate(R.layout.ui_home, homeContainer, false) as RelativeLayout
        homeContainer?.addView(homeLayout)
        currentNodesNameText = findChildView(R.id.home_txt_state) as TextView?
        connButton = findChildView(R.id.home_btn_conn_icon) as ImageButton?
        connIconBgView = findChildView(R.id.home_btn_conn_icon_bg) as ImageView?
        userIconButton = findChildView(R.id.home_Imgbtn_user_icon) as ImageButton?
        userRedPoint = findChildView(R.id.home_rp_user)
        badgeImage = findChildView(R.id.home_iv_news_icon) as ImageView?
        badgeText = findChildView(R.id.home_btn_news_text) as TextView?
        connectButton = findChildView(R.id.main_show_weights) as Button?
        val ui_title_logo: ImageView? = findChildView(R.id.home_title_image) as ImageView?
        ui_title_logo?.setImageResource(if (ApiClient.getLanguage(this) == "zh") R.drawable.svg_banner_default else R.drawable.svg_badge_svip)
        onItemSelected = { index ->
            if (getLastState(this) != index) {
                Analytics.track(EventType.UPDATE_UI_PANEL)
                getMainPanel(this)?.reset()
                setSelectedRegion(this, index)
                when (index) {
                    // Indexes 1 and 3 share the same animation, and indexes outside 1 to 4 skip
                    // the animation step.
                    1 -> startConnectAnimation(this, getDotImage(this) as View)
                    2 -> {
                        handleTap(getDotImage(this) as View)
                        if (isStopping(this)) {
                            resetConnection(this)
                        }
                    }

                    3 -> startConnectAnimation(this, getDotImage(this) as View)
                    // Clears the stopping flag after the loading overlay on rk_parent_layout is
                    // cancelled.
                    4 -> {
                        handleViewClick(this, getDotImage(this) as View)
                        cancelLoading(findChildView(R.id.rk_parent_layout) as RelativeLayout)
                        setStopping(this, false)
                    }
                }
            }
            scheduleStatusUpdate(index)
        }
    }

}
