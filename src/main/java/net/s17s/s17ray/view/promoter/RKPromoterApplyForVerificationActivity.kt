/*
 * Lets a user link a phone number to their account with an SMS code and shows which state they are
 * in. onCreate finds the views, reads whether the session user already has a phone bound, and
 * shows either the unbound panel or the bound panel. On the unbound panel, the get-code button
 * checks the number, requests a code and starts a 120-second countdown that blocks further
 * requests. The verify button sends that number, the area code and the typed code to
 * bindTelephone; on success it updates the session user info, sets bound and switches panels. The
 * fields countdown, telephone, areaCode and bound hold the state that these steps share.
 */
package net.s17s.s17ray.view.promoter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.validation.InputValidator
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterApplyForVerificationActivity : RKActivityBase() {
    /**
     * Seconds left before another code may be requested; 0 means a request is allowed,
     * runCountdown sets it to 120 and each tick lowers it.
     */
    private var countdown: Long = 0L
    private var codeSent: Boolean = false
    /**
     * Chooses which panel refreshLayoutVisibility shows; it comes from the session in onCreate and
     * is set to true after a successful bind.
     */
    private var bound: Boolean = false
    /**
     * Sent with both requests and shown with a "+" prefix; onActivityResult can replace it.
     */
    private var areaCode = "86"
    /**
     * Taken from the edit field only when a code is requested, and verifyCode sends this value, so
     * editing the field afterwards has no effect unless a new code is requested.
     */
    private var telephone = ""
    private var countryCodeButton: Button? = null
    private var codeButton: Button? = null
    private var verifyButton: TextView? = null
    private var telEdit: EditText? = null
    private var codeEdit: EditText? = null
    private var bgLayout: RelativeLayout? = null
    private var unregisteredLayout: RelativeLayout? = null
    private var registeredLayout: RelativeLayout? = null
    private var submitButton: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promoter_verification)
        val title = findViewById<TextView>(R.id.title_name)
        title.text = "手机号验证"
        val backButton = findViewById<ImageButton>(R.id.select_title)
        backButton.setOnClickListener {
            finish()
        }

        val titleBackground = findViewById<RelativeLayout>(R.id.layout_title_bg)
        titleBackground.setBackgroundColor(resources.getColor(R.color.mainColor))

        title.setTextColor(resources.getColor(R.color.white))

        backButton.setImageResource(R.drawable.ic_back_white)

        countryCodeButton = findViewById<Button>(R.id.promoter_afv_country_number)
        codeButton = findViewById<Button>(R.id.promoter_afv_get_code)
        telEdit = findViewById<EditText>(R.id.promoter_afv_edit_tel)
        codeEdit = findViewById<EditText>(R.id.promoter_afv_edit_code)
        verifyButton = findViewById<TextView>(R.id.promoter_btn_verify)
        bgLayout = findViewById<RelativeLayout>(R.id.promoter_afv_bg)
        submitButton = findViewById<TextView>(R.id.promoter_afv_verify_btn)
        unregisteredLayout = findViewById<RelativeLayout>(R.id.promoter_afv_bg_unregister)
        registeredLayout = findViewById<RelativeLayout>(R.id.promoter_afv_bg_registered)

        val session = RKApplication.sessionManager
        // A missing session or missing user info counts as not bound.
        val isBound = session?.userInfo?.isTelBound ?: false
        // The panel visibility is computed from bound inside a posted block, so it relies on this
        // assignment being done by the time that block runs.
        bound = initBindState(isBound)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 25001 with a non-null AreaCode extra changes the area code; any other
        // result is ignored.
        if (resultCode == 25001 && data != null) {
            val code = data.getStringExtra("AreaCode")
            if (code != null) {
                areaCode = code
                updateCountryCodeText()
            }
        }
    }

    /**
     * Shows the panel matching the flag and returns the same flag.
     */
    private fun initBindState(bound: Boolean): Boolean {
        if (bound) {
            showRegisteredView()
            return true
        } else {
            showUnregisteredView()
            return false
        }
    }

    private fun showUnregisteredView() {
        refreshLayoutVisibility()
        bgLayout?.setOnClickListener {
            dismissKeyboard()
        }
        countryCodeButton?.setOnClickListener {
            dismissKeyboard()
        }
        // Captures the typed number first, so telephone is updated even when the tap is then
        // rejected or ignored.
        codeButton?.setOnClickListener {
            dismissKeyboard()
            telephone = telEdit?.text.toString()
            // While a countdown is running, taps do nothing and show no message, which allows one
            // request per 120-second window.
            if (countdown == 0L) {
                // The number must match the phone pattern and have at least 5 characters, so
                // "1234" is rejected even if the pattern accepts it.
                if (!InputValidator.phoneRegex().matches(telephone) || telephone.length < 5) {
                    showSnackbarRes(R.string.provide_phone_number_toast)
                    return@setOnClickListener
                }
                LoadingHelper.showLoading(findViewById<RelativeLayout>(R.id.promoter_afv_bg))
                ApiClient.requestVerificationCode(areaCode, telephone) { status: Int, res: String ->
                    LoadingHelper.hideLoading(findViewById<RelativeLayout>(R.id.promoter_afv_bg))
                    // Any status from 200 through 300 inclusive counts as success.
                    if (200 <= status && 300 >= status) {
                        codeSent = true
                        showSnackbarRes(R.string.promoter_bid_code_success)
                        runCountdown()
                    } else {
                        // If parsing yields null, the snackbar shows an empty message.
                        val err = ThreadUtils.parseJsonObject(res)
                        val errMsg: String = err?.getString("errMsg") ?: ""
                        showSnackbar(errMsg)
                    }
                }
            }
        }
        verifyButton?.setOnClickListener {
            verifyCode()
        }
        updateCountryCodeText()
    }

    /**
     * Counts down 120000 ms in 1000 ms steps. For example, a tick with 119400 ms left sets
     * countdown to 119 and the label to "119 s". onFinish sets it back to 0 and restores the
     * label, which allows new requests.
     */
    private fun runCountdown() {
        countdown = 120L
        // The timer needs a looper, and this runs in the network callback: it starts on the main thread.
        handler.post {
        object: CountDownTimer(countdown * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdown = millisUntilFinished / 1000
                handler.post {
                    codeButton?.text = "${countdown.toInt()} s"
                }
            }

            override fun onFinish() {
                countdown = 0L
                handler.post {
                    codeButton?.setText(R.string.get_code_txt)
                }
            }
        }.start()
        }
    }

    /**
     * Sends the tracking event each time it is shown: once on open for users who are already
     * bound, and again after a successful bind.
     */
    private fun showRegisteredView() {
        refreshLayoutVisibility()
        EventTracker.sendEvent(EventType.PROMOTER_BIND_TEL)
        submitButton?.setOnClickListener {
            finish()
        }
    }

    private fun updateCountryCodeText() {
        countryCodeButton?.text = "+$areaCode"
    }

    /**
     * Both visibilities come from the same flag, so exactly one panel is visible.
     */
    private fun refreshLayoutVisibility() {
        handler.post {
            unregisteredLayout?.visibility = if (bound) View.GONE else View.VISIBLE
            registeredLayout?.visibility = if (bound) View.VISIBLE else View.GONE
        }
    }

    private fun verifyCode() {
        // Repeated taps are filtered out by isRepeatClick before anything else runs.
        if (isRepeatClick()) { return }
        val code = codeEdit?.text.toString()
        // Codes shorter than 6 characters are rejected; longer input is sent unchanged.
        if (code.length < 6) {
            showSnackbarRes(R.string.provide_verification_code)
            return
        }
        showLoading(bgLayout)
        ApiClient.bindTelephone(telephone, areaCode, code) { status: Int, res: String ->
            cancelLoading(bgLayout)
            if (200 <= status && 300 >= status) {
                // Session user info is updated from the response before the view switches, so
                // later reads of isTelBound see the new state.
                RKApplication.sessionManager?.userInfo?.applyResponse(res)
                bound = true
                // This runs in the network callback: the view work goes to the main thread.
                handler.post {
                showRegisteredView()
                }
            } else {
                val err = ThreadUtils.parseJsonObject(res)
                val errMsg: String = err?.getString("errMsg") ?: ""
                val errCode = err?.getInt("errCode") ?: 0
                // The server message is shown only when errCode is positive and errMsg is
                // non-empty. Otherwise the generic unknown-error text is shown, for example when
                // errCode is 0 even though a message is present.
                if (errCode > 0 && errMsg != "") {
                    showSnackbar(errMsg)
                    return@bindTelephone
                }
                showSnackbarRes(R.string.unknown_error_txt)
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the root layout.
     */
    private fun dismissKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<RelativeLayout>(R.id.promoter_afv_bg).windowToken, 0)
    }
}
