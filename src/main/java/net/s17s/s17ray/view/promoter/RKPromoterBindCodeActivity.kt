/*
 * Lets a user enter the code of the promoter they want to be bound to. onCreate reads a type from
 * extra "t" and wires the verify button. The button does nothing if the session already holds a
 * bind code or the input is empty, and it rejects the user's own invite code; otherwise it calls
 * bindPromoterCode, and on success it records an event and closes. When the type is 29002, the
 * field shows the existing bind code and is locked, fetching fresh user info first if the session
 * has none.
 */
package net.s17s.s17ray.view.promoter

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterBindCodeActivity : RKActivityBase() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promoter_bind_code)
        val extras = intent.extras
        // Missing extras or a missing "t" fall back to REQUEST_FILL_INVITE_CODE.
        val type = extras?.getInt("t") ?: RKPromoterAccountManagementActivity.REQUEST_FILL_INVITE_CODE
        val title = findViewById<TextView>(R.id.title_name)
        title.text = getString(R.string.promoter_bid_title)
        val backButton = findViewById<ImageButton>(R.id.select_title)
        backButton.setOnClickListener {
            finish()
        }

        val titleBackground = findViewById<RelativeLayout>(R.id.layout_title_bg)
        titleBackground.setBackgroundColor(resources.getColor(R.color.mainColor))

        title.setTextColor(resources.getColor(R.color.white))

        backButton.setImageResource(R.drawable.ic_back_white)
        findViewById<RelativeLayout>(R.id.promoter_bc_bg).setOnClickListener {
            hideKeyboard()
        }
        findViewById<TextView>(R.id.promoter_btn_verify).setOnClickListener {
            // Once the session holds a non-empty bind code, the button does nothing, so a second
            // bind is never sent from here.
            val bindCode = RKApplication.sessionManager?.userInfo?.bindCode
            if (bindCode != null && bindCode.isNotEmpty()) {
                return@setOnClickListener
            }
            hideKeyboard()
            val code = findViewById<EditText>(R.id.promoter_bc_edit_code).text.toString()
            // Empty input is ignored without any message.
            if (code.isNotEmpty()) {
                // Only the typed side is lowercased, so a typed "ABC12" matches a stored invite
                // code "abc12".
                if (code.toLowerCase() == RKApplication.sessionManager?.userInfo?.inviteCode) {
                    showSnackbarRes(R.string.promoter_unable_to_bind_own_invitation)
                    return@setOnClickListener
                }
                showLoading(findViewById<RelativeLayout>(R.id.promoter_bc_bg))
                // The code is sent as typed, not lowercased.
                ApiClient.bindPromoterCode(this, code) { status: Int, res: String ->
                    cancelLoading(findViewById<RelativeLayout>(R.id.promoter_bc_bg))
                    // Statuses from 200 through 300 inclusive count as success.
                    if (200 <= status && 300 >= status) {
                        EventTracker.sendEvent(EventType.PROMOTER_BIND_CODE)
                        finish()
                    } else {
                        // Status 0 shows the generic unknown-error text; any other failure status
                        // passes the body to showErrMsg.
                        if (status == 0) {
                            showSnackbarRes(R.string.unknown_error_txt)
                        } else {
                            showErrMsg(res)
                        }
                    }
                }
            }
        }
        // Only type 29002 prefills and locks the field; any other type leaves it editable and
        // empty.
        if (type == 29002) {
            var bindCode = RKApplication.sessionManager?.userInfo?.bindCode
            if (bindCode != null && bindCode.isNotEmpty()) {
                findViewById<EditText>(R.id.promoter_bc_edit_code).setText(bindCode)
                findViewById<EditText>(R.id.promoter_bc_edit_code).isEnabled = false
            } else {
                showLoading(findViewById<RelativeLayout>(R.id.promoter_bc_bg))
                // Status and body are ignored: the session is read again after the refresh
                // whatever its outcome, and the field stays editable if the code is still empty.
                ApiClient.refreshUserInfo(this) { _: Int, _: String ->
                    handler.post {
                        bindCode = RKApplication.sessionManager?.userInfo?.bindCode
                        // bindCode is a captured var that the lambda changes, so it cannot be
                        // smart-cast, hence the explicit non-null assertion after the null check.
                        if (bindCode != null && bindCode!!.isNotEmpty()) {
                            findViewById<EditText>(R.id.promoter_bc_edit_code).setText(bindCode)
                            findViewById<EditText>(R.id.promoter_bc_edit_code).isEnabled = false
                        }
                    }
                    // Loading is cancelled directly in the callback, while the field update is
                    // posted to the handler.
                    cancelLoading(findViewById<RelativeLayout>(R.id.promoter_bc_bg))
                }
            }
        }
    }

    private fun hideKeyboard() {
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<RelativeLayout>(R.id.promoter_bc_bg).windowToken, 0)
    }
}
