/*
 * Shows the promoter's bound phone number and invitation code, and makes each row open its setup
 * screen only while that value is empty. The rows are drawn from the session's UserInfo through
 * scheduleRefresh. That happens on creation, on the two bind events from EventTracker, and after a
 * user info refresh. When no phone number is stored, the user info is fetched first behind a
 * loading view. The listeners registered in onCreate are removed by event type in onDestroy.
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
import net.s17s.s17ray.data.UserInfo
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterAccountManagementActivity : RKActivityBase() {
    private var telView: TextView? = null
    private var bindCodeView: TextView? = null
    private var telRow: RelativeLayout? = null
    private var bindCodeRow: RelativeLayout? = null
    /**
     * Read once when the activity is constructed, which fails with a NullPointerException if the
     * session or its userInfo is null; later updates are applied to this same object.
     */
    private val userInfo: UserInfo = RKApplication.sessionManager?.userInfo!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promoter_am_nsp)
        findViewById<TextView>(R.id.title_name).text = "账号管理"
        findViewById<ImageButton>(R.id.select_title).setOnClickListener { finish() }

        findViewById<View>(R.id.layout_title_bg).setBackgroundColor(resources.getColor(R.color.title_bg))
        findViewById<TextView>(R.id.title_name).setTextColor(resources.getColor(R.color.title_text_color))
        findViewById<ImageButton>(R.id.select_title).setImageResource(R.drawable.icon_back)

        telView = findViewById<TextView>(R.id.promoter_am_tel)
        telRow = findViewById<RelativeLayout>(R.id.promoter_am_tel_bg)
        bindCodeView = findViewById<TextView>(R.id.promoter_am_beInvited)
        bindCodeRow = findViewById<RelativeLayout>(R.id.promoter_am_beInvited_bg)
        scheduleRefresh()
        // These events cause the rows to be redrawn from userInfo.
        EventTracker.addListener(EventType.PROMOTER_BIND_TEL) { scheduleRefresh() }
        EventTracker.addListener(EventType.PROMOTER_BIND_CODE) { scheduleRefresh() }

        // An empty phone number triggers a server refresh. The rows are redrawn and the loading
        // view removed whatever code comes back, but userInfo changes only on 200.
        if (userInfo.tel == "") {
            showLoading(findViewById<RelativeLayout>(R.id.promoter_am_bg))
            ApiClient.refreshUserInfo { code, response ->
                if (code == 200) {
                    userInfo.applyResponse(response)
                }
                cancelLoading(findViewById<RelativeLayout>(R.id.promoter_am_bg))
                scheduleRefresh()
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        EventTracker.removeListener(EventType.PROMOTER_BIND_TEL)
        EventTracker.removeListener(EventType.PROMOTER_BIND_CODE)
    }

    private fun scheduleRefresh() {
        handler.post { this.refreshAccountInfo() }
    }

    /**
     * A row with a value shows it and gets an empty click listener, so tapping does nothing. A row
     * with an empty value keeps its laid-out text and opens its setup screen when tapped.
     */
    private fun refreshAccountInfo() {
        val tel = userInfo.tel
        if (tel.isEmpty()) {
            telRow?.setOnClickListener { v -> Navigator.openApplyPromoter(this) }
        } else {
            telView?.text = tel
            telRow?.setOnClickListener { }
        }

        val bindCode = userInfo.bindCode
        if (bindCode.isEmpty()) {
            // The invite page is opened with REQUEST_FILL_INVITE_CODE so that its result can be
            // told apart.
            bindCodeRow?.setOnClickListener { v -> Navigator.openInvitationCodePage(this, REQUEST_FILL_INVITE_CODE) }
        } else {
            bindCodeView?.text = bindCode
            bindCodeRow?.setOnClickListener { }
        }
    }

    companion object {
        /**
         * Request code passed to Navigator.openInvitationCodePage to identify that screen's result.
         */
        internal val REQUEST_FILL_INVITE_CODE = 29001
    }
}
