/*
 * Shows a promoter's total commission and remaining balance, and pages through withdrawal records
 * fetched from the server into a fragment. onCreate sets up the header and buttons, draws the
 * figures, attaches the fragment and requests the first page. Each successful response advances
 * pageIndex, appends the parsed records to withdraws, redraws the figures and, because the
 * fragment already exists by then, posts refreshAction. withdraws and refreshAction are public,
 * for other code to read and set.
 */
package net.s17s.s17ray.view.promoter

import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.promoter_withdrawcenter.*
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.UserInfo
import net.s17s.s17ray.fragment.promoter.WithdrawFragment
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterWithdrawCenterActivity: RKActivityBase() {
    private val userInfo: UserInfo = RKApplication.sessionManager!!.userInfo
    private var responseJson = ""
    private var pageSize = 10
    private var pageIndex = 1
    private var containerId: Int = 0
    private var withdrawFragment: WithdrawFragment? = null
    /**
     * Defaults to a no-op and is only invoked, posted to handler, when the fragment already
     * exists.
     */
    var refreshAction: () -> Unit = fun() {}
    /**
     * Grows across pages and is never cleared, so each loaded page is appended after the earlier
     * ones.
     */
    val withdraws = ArrayList<String>()

    private fun refreshCommission() {
        handler.post {
            ThreadUtils.runOnMain {
                promoter_wdc_commission.text = String.format("¥%.2f", userInfo.totalCommission)
                promoter_wdc_commission_lave.text = String.format("¥%.2f", userInfo.balance)
                // The "more" button stays hidden until at least one record has been loaded.
                promoter_wdc_more.visibility = if (withdraws.size < 1) View.GONE else View.VISIBLE
            }
        }
    }

    private fun parseWithdraws() {
        val json = ThreadUtils.parseJsonObject(responseJson)
        if (json != null) {
            val records = json.getJSONArray("withdraws")
            // Running i from 1 to length and reading i - 1 covers indices 0 to length - 1; an
            // empty array gives the empty range 1..0 and adds nothing, and a response that does
            // not parse leaves the list unchanged.
            for (i in 1..records.length()) {
                withdraws.add(records.getString(i - 1))
            }
        }
    }

    private fun fetchWithdraws() {
        showLoading(promoter_wdc_bg)
        val accountId = RKApplication.sessionManager?.accountId ?: ""
        // Converts the 1-based page into an offset: pageIndex 1 gives start 0, and pageIndex 3
        // with pageSize 10 gives start 20.
        val start = (pageIndex - 1) * pageSize
        ApiClient.fetchWithdrawRecords(accountId, start.toString(), pageSize.toString()) { status, data ->
            cancelLoading(promoter_wdc_bg)
            when {
                // Any status from 200 through 300 inclusive counts as success; status 0 is
                // reported as a connection failure, and any other status shows the returned data
                // as the error.
                status !in 200..300 -> when (status) {
                    0 -> showSnackbarRes(R.string.error_connection_failed)
                    else -> showErrMsg(data)
                }
                else -> { // operation succeeded
                    // The page advances only on success, so a failed request asks for the same
                    // page on the next tap.
                    pageIndex = pageIndex + 1
                    responseJson = data
                    parseWithdraws()
                    refreshCommission()
                    showWithdrawFragment()
                }
            }
        }
    }

    private fun showWithdrawFragment() {
        if (withdrawFragment == null) {
            withdrawFragment = WithdrawFragment()
            // containerId must already hold the body view's id here; onCreate assigns it before
            // its first call.
            fragmentManager.beginTransaction().replace(containerId, withdrawFragment).commit()
        } else handler.post { refreshAction() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.promoter_withdrawcenter)

        title_name.text = "提现"
        select_title.setOnClickListener {
            finish()
        }
        layout_title_bg.setBackgroundColor(resources.getColor(R.color.colorWhite))
        title_name.setTextColor(resources.getColor(R.color.colorBlack))
        select_title.setImageResource(R.drawable.arrow_back_black_48dp)

        promoter_wdc_getnow.setOnClickListener {
            // With no withdrawal account on record the user is sent to the promoter application
            // page instead of the withdraw page.
            when(userInfo.withdrawAccount.isEmpty()) {
                true -> Navigator.openApplyPromoter(this)
                false -> Navigator.openWithdrawPage(this)
            }
        }

        containerId = R.id.promoter_wdc_body
        promoter_wdc_more.setOnClickListener {
            // isRepeatClick drops repeated taps, so a second tap does not start another fetch.
            if (this@RKPromoterWithdrawCenterActivity.isRepeatClick()) return@setOnClickListener
            fetchWithdraws()
        }

        refreshCommission()
        // Closes this screen, via handler, when a PROMOTER_WITHDRAW event is reported.
        EventTracker.addListener(EventType.PROMOTER_WITHDRAW) { handler.post { finish() } }

        // fetch current page
        showWithdrawFragment()
        // The fragment was attached just above, so this fetch's success takes the refreshAction
        // path.
        fetchWithdraws()
    }
}
