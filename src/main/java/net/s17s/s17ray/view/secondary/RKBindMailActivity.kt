package net.s17s.s17ray.view.secondary

import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.analytics.AnalyticsEvent
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.validation.InputValidator
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase

class RKBindMailActivity : RKActivityBase() {

    // Instance-specific
    private var requesting: Boolean = false            // HTTP request in progress?
    private var codeSent: Boolean = false              // Verification code sent?
    /**
     * Zero means a new code may be requested.
     */
    private var seconds: Long = 0                      // Interval countdown
    private var countdown: CountDownTimer? = null      // The running countdown, cancelled when the page goes

    private val emailPattern = InputValidator.emailRegex()  // Email address pattern

    private var inputCode: String = ""                 // Email verification code
    private var inputEmail: String = ""                // Email address

    override fun onCreate(savedInstanceState: Bundle?) {

        // Call parent onCreate
        super.onCreate(savedInstanceState)

        // Bind the layout to this activity
        setContentView(R.layout.ui_activity_new_bindemail)

        // Bind the title
        this.findViewById<ImageButton>(R.id.select_title).setImageResource(R.mipmap.return_back)
        this.findViewById<TextView>(R.id.title_name).setText(R.string.title_bind_mail)
        this.findViewById<RelativeLayout>(R.id.layout_title_bg).setBackgroundColor(Color.WHITE)
        this.findViewById<TextView>(R.id.title_name).setTextColor(Color.BLACK)

        // Bind the user actions
        this.findViewById<Button>(R.id.button_bind_getCode).setOnClickListener { requestCode() }
        this.findViewById<Button>(R.id.button_bind_do).setOnClickListener { submitBind() }
        this.findViewById<ImageButton>(R.id.select_title).setOnClickListener { finish() }

        // Fill in the user's saved email
        this.loadSavedEmail()

    }

    // Submit bind data request
    private fun submitBind() {

        // Read the inputs and ensure the code length
        this.inputEmail = this.findViewById<EditText>(R.id.bind_input_email).text.toString()
        this.inputCode = this.findViewById<EditText>(R.id.bind_input_code).text.toString()
        // Codes shorter than 6 characters are dropped without a message or a request.
        if (this.inputCode.length < 6) { return }

        // Start loading UI
        LoadingHelper.showLoading(this.findViewById<RelativeLayout>(R.id.layout_rk_new_bind_mail_bg))

        // Ask API to bind
        ApiClient.bindEmail(this, inputEmail, inputCode) { responseCode, _ ->

            // Hide loading UI
            LoadingHelper.hideLoading(this.findViewById<RelativeLayout>(R.id.layout_rk_new_bind_mail_bg))

            // Show error
            if (200 > responseCode || 300 < responseCode) {
                // Any status outside 200 to 300 counts as a failure. Both ends are accepted.
                return@bindEmail this.showSnackbarRes(R.string.binding_failure_tips)
            }

            this.handler.post {

                // Exit this page
                this.finish()

                // Update the user state
                with(RKApplication.sessionManager!!) { this.userState = 2 }

                // Proceed to main activity
                if (RKApplication.sessionManager!!.mainActivity == null)
                    // With no main activity in the session, navigate from here. Otherwise the
                    // existing one is asked to run its version check.
                    Navigator.openMain(this)
                else{
                    this.finish()
                    RKApplication.sessionManager!!.mainActivity!!.postVersionCheck()
                }

            }

        }

    }

    // Request email verification code
    private fun requestCode() {

        // Validate input is proper
        val email = this.findViewById<EditText>(R.id.bind_input_email).text.toString()
        // The address must match the email pattern and be at least 6 characters long. Otherwise
        // the user gets a snackbar and no request is sent.
        if (!emailPattern.matches(email) || email.length < 6)
            return this.showSnackbarRes(R.string.bound_failed)

        // Ignore while the countdown is running
        if (this.seconds != 0L) {
            // A nonzero value means a countdown from an earlier send is still running. The value
            // drops back to zero when the timer finishes.
            return
        }

        // Ignore while a request is in flight
        if (this.requesting) return
        this.requesting = true

        // Start loading UI
        LoadingHelper.showLoading(this.findViewById<RelativeLayout>(R.id.layout_rk_new_bind_mail_bg))

        // Request a code
        ApiClient.requestEmailCode(email, 0) { responseCode, errorMsg ->

            // Allow user to retry
            this.requesting = false

            // Hide loading UI
            LoadingHelper.hideLoading(this.findViewById<RelativeLayout>(R.id.layout_rk_new_bind_mail_bg))

            if (responseCode == 200) {

                // Show code is sent
                codeSent = true
                this.showSnackbarRes(R.string.message_code_sent)
                // Start the resend countdown
                this.handler.post { this.beginCountdown() }
                // Show the hint dialog after 1s
                this.handler.postDelayed(
                        {

                            ThreadUtils.runOnMain {
                                // This runs 1000 ms after the send. If the activity started
                                // finishing in that time, the dialog is skipped.
                                if(!isFinishing){
                                    val builder = AppDialog.AlertDialogBuilder(this)
                                    builder.setTitle(R.string.bind_dialog_title)
                                    builder.setMessage(R.string.bind_dialog_message)
                                    builder.setCancelable(true)
                                    builder.create().show()
                                }
                            }
                        }, 1000)
            } else {
                this.showErrMsg(errorMsg)
            }

        }

    }

    // Show the saved email and lock the field
    private fun loadSavedEmail() {
        val email = RKApplication.sessionManager!!.email
        val emailState = RKApplication.sessionManager!!.emailState

        // An email state other than 1 is only logged and tracked. The saved email is still filled
        // in below.
        if(emailState != 1){
            ErrorLogger.log("error: email state=$emailState")
            Analytics.track(
                    AnalyticsEvent.EVENT_BIND_EMAIL_ERROR,
                    "error: email state=$emailState")
        }

        this.findViewById<EditText>(R.id.bind_input_email).setText(email)
        // The field cannot take focus, so the saved address is what both requestCode and
        // submitBind read.
        this.findViewById<EditText>(R.id.bind_input_email).isFocusable = false
    }

    // Begin countdown until user can request another verification code
    private fun beginCountdown() {

        // Configure how long to wait
        this.seconds = 120

        // 120 s becomes 120000 ms with a tick every 1000 ms. Because seconds is set to 120 before
        // start, requestCode refuses new sends right away.
        val timer = object : CountDownTimer(this.seconds * 1000, 1000) {
            override fun onFinish() {

                // Reset the countdown
                seconds = 0

                // Update the button text
                handler.post {
                    // This restores the original label once the wait is over.
                    this@RKBindMailActivity.findViewById<Button>(R.id.button_bind_getCode)
                            .setText(R.string.send_email_verification_code)
                }

            }

            override fun onTick(millisUntilFinished: Long) {

                // Update counter
                seconds = millisUntilFinished / 1000

                // Update button text with counter
                handler.post {
                    this@RKBindMailActivity.findViewById<Button>(R.id.button_bind_getCode)
                            .setText(seconds.toInt().toString() + "s")
                }

            }
        }
        timer.start()
        countdown = timer
    }

    override fun onDestroy() {
        super.onDestroy()
        countdown?.cancel()
    }

}
