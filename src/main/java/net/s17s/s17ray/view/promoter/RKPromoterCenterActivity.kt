/*
 * Shows the signed-in user's promoter dashboard: stats read from the session's user info, plus a
 * paged list of promoter emails. onCreate wires the views, draws the stats once and, only when the
 * user has sub-users, fetches the first page. Each successful fetch advances pageIndex, stores the
 * raw JSON, appends emails and updates the count. It then either creates the list fragment or, for
 * later pages, posts refreshAction. Stats are also redrawn when a promoter withdrawal event fires.
 */
package net.s17s.s17ray.view.promoter

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.fragment.promoter.PromoterListFragment
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterCenterActivity : RKActivityBase() {
    private var shareButton: TextView? = null
    private var inviteButton: TextView? = null
    private var withdrawButton: TextView? = null
    private var levelText: TextView? = null
    private var commissionText: TextView? = null
    private var balanceText: TextView? = null
    private var userCountText: TextView? = null
    private var moreButton: TextView? = null
    private var helpButton: TextView? = null
    private var containerId: Int = 0
    private var promoterFragment: PromoterListFragment? = null
    /**
     * Read once when the activity is constructed, so sessionManager must already be non-null or
     * construction throws.
     */
    private val userInfo = RKApplication.sessionManager!!.userInfo
    private var responseJson = ""
    /**
     * Accumulates across pages: each fetch appends and nothing clears it.
     */
    val promoterEmails = ArrayList<String>()
    private var pageSize = 10
    /**
     * One-based page number that loadPromoters turns into an offset. Page 1 with size 10 requests
     * offset 0, and page 2 requests offset 10.
     */
    private var pageIndex = 1
    private var promoterCount = 0
    /**
     * Posted to handler for every page after the first instead of recreating the fragment. It does
     * nothing unless something assigns it.
     */
    var refreshAction: () -> Unit = { }

    private fun parsePromoters() {
        val json = ThreadUtils.parseJsonObject(responseJson)
        if (json != null) {
            val promoters = json.getJSONArray("promoters")
            val count = json.getInt("count")
            // Items are read by index i - 1, so an empty array adds nothing.
            for (i in  1..promoters.length()) {
                val email = promoters.getJSONObject(i - 1).getString("email")
                // Promoters with an unconfirmed email are listed as guests
                if (promoters.getJSONObject(i - 1).getInt("email_status") == 0) {
                    promoterEmails.add("游客")
                } else {
                    promoterEmails.add(email)
                }


            }
            // The count comes from the server's total, not from promoterEmails.size, and appears
            // only after scheduleStatsUpdate's post runs.
            promoterCount = count
            scheduleStatsUpdate()
        }
    }

    private fun showFragment() {
        // The fragment is created only on the first successful page, with that page's JSON as its
        // "data" argument. Later pages reach it only through refreshAction.
        if (promoterFragment == null) {
            promoterFragment = PromoterListFragment()
            val args = Bundle()
            args.putString("data", responseJson)
            promoterFragment!!.setArguments(args)
            fragmentManager.beginTransaction().replace(containerId, promoterFragment).commit()
        } else {
            handler.post {
                refreshAction()
            }
        }
    }

    private fun loadPromoters() {
        showLoading(findViewById<RelativeLayout>(R.id.promoter_center_bg))
        val token = RKApplication.sessionManager?.token ?: ""
        ApiClient.fetchPromoters(token, ((pageIndex - 1) * pageSize).toString(), pageSize.toString()) { statusCode, result ->
            cancelLoading(findViewById<RelativeLayout>(R.id.promoter_center_bg))
            // Status 0 is treated as no connection, and any other failure shows the response body.
            // pageIndex stays unchanged, so the same page is requested again.
            if (statusCode !in 200..300) {
                if (statusCode == 0) {
                    showSnackbarRes(R.string.http_not_online_error)
                } else {
                    showErrMsg(result)
                }
            } else {
                // Advanced before parsing, so the next tap on the more button asks for the next
                // offset.
                pageIndex++
                responseJson = result
                parsePromoters()
                showFragment()
            }
        }
    }

    private fun updateMoreButton() {
        // With no sub-users, INVISIBLE keeps the button's layout space, and no page is ever
        // fetched.
        if (userInfo.subUserCount == 0) {
            moreButton?.visibility = View.INVISIBLE
        } else {
            moreButton?.visibility = View.VISIBLE
            loadPromoters()
        }
    }

    private fun updateStats() {
        // For example, totalCommission 12.5 renders as "¥12.50  >" and level 3 renders as "LV.3".
        commissionText?.setText(String.format("¥%.2f  >", userInfo.totalCommission))
        balanceText?.setText(String.format("¥%.2f", userInfo.balance))
        userCountText?.setText(promoterCount.toString())
        levelText?.setText(String.format("LV.%s", userInfo.level.toString()))
    }

    private fun bindClickListeners() {
        shareButton?.setOnClickListener {
            Navigator.showSharePage(this)
        }


        inviteButton?.setOnClickListener {
            Navigator.openInvite(this)
        }


        withdrawButton?.setOnClickListener {
            // An empty withdrawAccount leads to the apply-promoter page instead of the withdrawal
            // page.
            if (userInfo.withdrawAccount.length == 0) {
                Navigator.openApplyPromoter(this)
            } else {
                Navigator.openWithdraw(this)
            }
        }


        moreButton?.setOnClickListener {
            // Taps are ignored while the loading overlay is up, so a second request cannot go out
            // with the same pageIndex before the first response advances it.
            if (isLoadingShowing()) {
                return@setOnClickListener
            }
            loadPromoters()
        }


        balanceText?.setOnClickListener {
            openCommissions()
        }
        commissionText?.setOnClickListener {
            openCommissions()
        }


        helpButton?.setOnClickListener {
            Navigator.openHelp(this, 21012)
        }


    }

    private fun openCommissions() {
        Navigator.openCommissionDetail(this);
    }


    /**
     * Called from parsePromoters inside the fetch callback and from the withdraw event listener.
     */
    private fun scheduleStatsUpdate() {
        handler.post {
            ThreadUtils.runOnMain {
                updateStats()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promoter_center)
        val title = findViewById<TextView>(R.id.title_name)
        title.setText("代理中心")
        val backButton = findViewById<ImageButton>(R.id.select_title)
        backButton.setOnClickListener { this.finish() }
        findViewById<RelativeLayout>(R.id.layout_title_bg).setBackgroundColor(getResources().getColor(R.color.color_f7f2fe))
        findViewById<TextView>(R.id.title_name).setTextColor(getResources().getColor(R.color.color_7b51df))
        findViewById<ImageButton>(R.id.select_title).setImageResource(R.mipmap.icon_go_back)
        withdrawButton = findViewById<TextView>(R.id.promoter_withdraw_center)
        shareButton = findViewById<TextView>(R.id.promoter_center_share)
        inviteButton = findViewById<TextView>(R.id.promoter_center_invite)
        levelText = findViewById<TextView>(R.id.promoter_center_level)
        commissionText = findViewById<TextView>(R.id.promoter_center_commission)
        balanceText = findViewById<TextView>(R.id.promoter_center_commission_lave)
        userCountText = findViewById<TextView>(R.id.promoter_center_user_count)
        moreButton = findViewById<TextView>(R.id.promoter_center_more)
        containerId = R.id.promoter_container;
        helpButton = findViewById<TextView>(R.id.promoter_help)
        bindClickListeners()
        updateStats()
        updateMoreButton()
        // Withdrawal events only redraw the stats from userInfo and do not refetch the promoter
        // list.
        EventTracker.addListener(EventType.PROMOTER_WITHDRAW, ::scheduleStatsUpdate)
    }
}
