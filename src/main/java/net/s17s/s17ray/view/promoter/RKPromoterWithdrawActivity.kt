/*
 * Collects a withdrawal amount and payout account details, sends them to the server and then shows
 * a success panel. onCreate styles the title bar and makes taps on either background area dismiss
 * the keyboard. It then fills the balance label, wires the "all" and success-panel buttons, and
 * prefills the account fields from the session's user info. The submit button runs submitWithdraw,
 * which validates the fields locally and shows a loading overlay. On success it refreshes the user
 * info before revealing the success panel; on failure it shows a network or server message.
 */
package net.s17s.s17ray.view.promoter

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.UserInfo
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterWithdrawActivity : RKActivityBase() {
    /**
     * Read when the activity object is constructed, so the !! throws if there is no session
     * manager at that point; a later refresh updates this same object through applyResponse.
     */
    private val userInfo: UserInfo = RKApplication.sessionManager!!.userInfo
    private var balanceText: TextView? = null
    private var withdrawAllButton: TextView? = null
    private var priceInput: TextView? = null
    private var alipayAccountInput: TextView? = null
    private var alipayPhoneInput: TextView? = null
    private var alipayNameInput: TextView? = null
    private var verifyButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rk_promoter_withdraw_panel)
        val title = this.findViewById<TextView>(R.id.title_name)
        title.text = "提现"
        val backButton = this.findViewById<ImageButton>(R.id.select_title)
        backButton.setOnClickListener { v -> this@RKPromoterWithdrawActivity.finish() }

        this.findViewById<RelativeLayout>(R.id.layout_title_bg).setBackgroundColor(this.resources.getColor(R.color.bg_white))
        title.setTextColor(this.resources.getColor(R.color.gray_three))
        backButton.setImageResource(R.drawable.back_hl)

        this.findViewById<RelativeLayout>(R.id.promoter_withdraw_bg).setOnClickListener { v ->
            this@RKPromoterWithdrawActivity.hideKeyboard()
        }
        this.findViewById<RelativeLayout>(R.id.promoter_withdraw_panel_bg).setOnClickListener { v ->
            this@RKPromoterWithdrawActivity.hideKeyboard()
        }

        this.balanceText = this.findViewById<TextView>(R.id.promoter_wd_txt_price)
        this.priceInput = this.findViewById<EditText>(R.id.promoter_wd_price)
        this.withdrawAllButton = this.findViewById<TextView>(R.id.promoter_wd_btn_all)

        this.alipayAccountInput = this.findViewById<EditText>(R.id.promoter_wd_edit_alipay_account)
        this.alipayPhoneInput = this.findViewById<EditText>(R.id.promoter_wd_edit_alipay_tel)
        this.alipayNameInput = this.findViewById<EditText>(R.id.promoter_wd_edit_alipay_name)

        this.verifyButton = this.findViewById<TextView>(R.id.promoter_wd_btn_verify)

        this.verifyButton?.setOnClickListener { v ->
            this.submitWithdraw()
        }
        this.showBalance()
        this.setupListeners()
        this.bindUserInfo()
    }

    private fun submitWithdraw() {
        this.hideKeyboard()
        val price: String = priceInput?.text?.toString() ?: ""
        val account: String = alipayAccountInput?.text?.toString() ?: ""
        val phone: String = alipayPhoneInput?.text?.toString() ?: ""
        val name: String = alipayNameInput?.text?.toString() ?: ""
        // If any of the four fields is empty, nothing happens: no request is sent and no message
        // is shown.
        if (account.isNotEmpty() && phone.isNotEmpty() && name.isNotEmpty() && price.isNotEmpty()) {
            try {
                // Parsed here only as a check: text such as "12.5a" shows an amount error and
                // returns before the loading overlay, while a valid value is parsed again for the
                // request.
                price.toDouble()
            } catch (e: Exception) {
                this.showSnackbar("金额输入有误")
                return
            }
            this.showLoading(this.findViewById<RelativeLayout>(R.id.promoter_withdraw_bg))
            ApiClient.withdraw(price.toDouble(), account, name, phone, { code, response ->
                this.cancelLoading(this.findViewById<RelativeLayout>(R.id.promoter_withdraw_bg))
                // Any code from 200 to 300 inclusive counts as success; 0 is treated as no
                // network, and every other code is passed to showErrMsg.
                if (code in 200..300) {
                    // The success path does not depend on the refresh: the event is sent and the
                    // panel shown even when the refresh fails, and only then does the local user
                    // info stay as it was.
                    ApiClient.refreshUserInfo(cb = { c, r ->
                        if (c in 200..300) {
                            userInfo.applyResponse(r)
                        }
                        EventTracker.sendEvent(EventType.PROMOTER_WITHDRAW)
                        this@RKPromoterWithdrawActivity.handler.post {
                            // Posted to the activity's handler so the visibility change runs on
                            // that handler's thread instead of the callback's.
                            this@RKPromoterWithdrawActivity.findViewById<RelativeLayout>(R.id.promoter_withdraw_success).visibility = View.VISIBLE
                        }
                    })
                } else if (code == 0) {
                    this.showSnackbarRes(R.string.err_no_network)
                } else {
                    this.showErrMsg(response, true)
                }
            })
        }
    }

    private fun hideKeyboard() {
        val inputManager = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the root background view's window token, so the keyboard is hidden for the whole
        // window whichever field has focus.
        inputManager.hideSoftInputFromWindow(this.findViewById<RelativeLayout>(R.id.promoter_withdraw_bg).windowToken, 0)
    }


    private fun bindUserInfo() {
        this.alipayAccountInput?.text = userInfo.alipayAccount
        this.alipayNameInput?.text = userInfo.alipayName
        this.alipayPhoneInput?.text = userInfo.alipayPhone
    }

    private fun setupListeners() {
        // Fills the amount with the whole balance to two decimals, for example 12.5 becomes
        // "12.50", formatted with the default locale.
        this.withdrawAllButton?.setOnClickListener { v ->
            this.priceInput?.text = String.format("%.2f", userInfo.balance)
        }
        // The button on the success panel closes the activity.
        this.findViewById<TextView>(R.id.promoter_withdraw_verify_btn).setOnClickListener { v ->
            this@RKPromoterWithdrawActivity.finish()
        }
    }

    private fun showBalance() {
        // Set only once from onCreate, so the label keeps the old balance after a withdrawal even
        // though the user info is refreshed.
        this.balanceText?.text = String.format("¥%.2f", userInfo.balance)
    }
}
