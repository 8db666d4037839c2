/*
 * Shows a paged list of the user's commission records. onCreate hides the more button and fetches
 * the first page. Each successful fetch advances pageIndex and appends every array element as a
 * string to commissionList. It then toggles the more button based on the accumulated list and
 * either creates the list fragment once or posts refreshAction for later pages.
 */
package net.s17s.s17ray.view.promoter

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.fragment.promoter.CommissionListFragment
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterCommissionsActivity : RKActivityBase() {
    private var containerId: Int = 0
    private var commissionFragment: CommissionListFragment? = null
    private var responseJson = ""
    /**
     * Grows with every page and is never cleared.
     */
    val commissionList = ArrayList<String>()
    private var pageSize = 10
    private var pageIndex = 1
    var refreshAction: () -> Unit = { }

    private fun parseCommissions() {
        val json = ThreadUtils.parseJsonObject(responseJson)
        if (json != null) {
            val commissions = json.getJSONArray("commissions")
            // Reads by index i - 1, so an empty array adds nothing.
            for (i in 1..commissions.length()) {
                commissionList.add(commissions.getString(i - 1))
            }
            handler.post({
                // Checks the whole accumulated list, not just this page, so once any record has
                // loaded the button stays visible even if a later page is empty.
                if (commissionList.size < 1) {
                    findViewById<TextView>(R.id.promoter_commissions_more).setVisibility(View.GONE)
                } else {
                    findViewById<TextView>(R.id.promoter_commissions_more).setVisibility(View.VISIBLE)
                }
            })
        }
    }

    private fun showFragment() {
        if (commissionFragment == null) {
            commissionFragment = CommissionListFragment()
            // Created only on the first successful page and given no arguments. Later pages reach
            // it only through refreshAction.
            fragmentManager.beginTransaction().replace(containerId, commissionFragment).commit()
        } else {
            handler.post({ refreshAction() })
        }
    }

    private fun loadCommissions() {
        showLoading(findViewById<RelativeLayout>(R.id.promoter_commissions_bg))
        ApiClient.fetchCommissions(((pageIndex - 1) * pageSize).toString(), pageSize.toString(), { statusCode, result ->
            cancelLoading(findViewById<RelativeLayout>(R.id.promoter_commissions_bg))
            // Status 0 means no connection, and other failures show the response body. pageIndex
            // is left unchanged, so the same page is requested again.
            if (statusCode !in 200..300) {
                if (statusCode == 0) {
                    showSnackbarRes(R.string.http_not_online_error)
                } else {
                    showErrMsg(result)
                }
            } else {
                // Page 1 with size 10 requests offset 0. After this increment, the next request
                // uses offset 10.
                pageIndex++
                responseJson = result
                parseCommissions()
                showFragment()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promoter_commissions)
        val title = findViewById<TextView>(R.id.title_name)
        title.setText("业绩分成")
        val backButton = findViewById<ImageButton>(R.id.select_title)
        backButton.setOnClickListener { this.finish() }
        findViewById<RelativeLayout>(R.id.layout_title_bg).setBackgroundColor(getResources().getColor(R.color.color_f7f2fe))
        findViewById<TextView>(R.id.title_name).setTextColor(getResources().getColor(R.color.color_7b51df))
        findViewById<ImageButton>(R.id.select_title).setImageResource(R.mipmap.icon_go_back)
        val moreButton = findViewById<TextView>(R.id.promoter_commissions_more)
        moreButton.setOnClickListener {
            // Ignored while loading, so two requests cannot go out with the same pageIndex.
            if (isLoadingShowing()) {
                return@setOnClickListener
            }
            loadCommissions()
        }
        containerId = R.id.commissions_container
        // commissionList is always empty at this point, so the button starts hidden until
        // parseCommissions shows it.
        if (commissionList.size < 1) {
            moreButton.setVisibility(View.GONE)
        }
        loadCommissions()
    }
}
