/*
 * Runs one login screen whose widgets (account field, password field, main action button, left and
 * right buttons, code button, promo field) serve several flows picked by loginType: password login
 * (22001), a code-then-new-password reset (22003), registration (22004) and an emailed-code check
 * (22005). updateLayoutForMode sets every view's visibility, text and hint for the current
 * loginType and attaches all click listeners and text watchers again. The left and right buttons,
 * the forget-by-type toggle and a successful reset change loginType or areaMode and then call it
 * again. Requests go through ApiClient callbacks of (code, body), and their UI work is posted
 * through handler or showSnackbar. Fields such as email, codeSent, mode, resetPassword and
 * countdownSeconds carry state from the code request, through code entry, to the final submit.
 */
package net.s17s.s17ray.view.main

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.Snackbar
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.tendcloud.tenddata.TCAgent
import com.tendcloud.tenddata.TDAccount
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.utils.AppDialog
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.utils.RKLogSceneUtils
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.logging.ErrorLogger
import net.s17s.s17ray.validation.InputValidator
import net.s17s.s17ray.view.base.RKActivityBase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every flow uses the same layout; only loginType, mode and areaMode decide which views show and
 * what the main button does.
 */
class RKLoginActivity : RKActivityBase() {


    // Mutable state variables
    private var snackbar: Snackbar? = null
    /**
     * Set just before a code request and cleared in its callback.
     */
    private var loading: Boolean = false
    /**
     * Becomes true only after a code request succeeds. In 22003 step one, the button stays
     * disabled and the click does nothing until it is true. resetFields clears it.
     */
    var codeSent: Boolean = false
    /**
     * Seconds left before the code button sends again. A value of 0 lets a tap send.
     * startCountdownTimer sets it to 60 and counts it down.
     */
    var countdownSeconds = 0L
    /**
     * At most one timer runs: starting a new one cancels the old one, and onDestroy cancels the
     * current one.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * onCreate sets it from the "type" intent extra. The buttons change it, and
     * updateLayoutForMode must run after every change.
     */
    var loginType: Int = 22001
    /**
     * Holds the address a code was sent to (22003, 22005), which is later sent with the reset or
     * verify request. In 22004 it holds the address being registered.
     */
    private var email: String = ""
    /**
     * Holds the registration password in 22004 and the confirmed new password in step two of
     * 22003.
     */
    private var password: String = ""
    /**
     * Holds the code typed in 22003 step one or in 22005. It goes to sendResetRequest or
     * verifyAccount as the proof.
     */
    private var resetPassword: String = ""
    /**
     * Read from the promo field just before registering.
     */
    private var inviteCode: String = ""
    /**
     * Dialing prefix shown as "+852" on the city-code button. Only the phone branch of areaMode
     * sends it. onActivityResult can replace it, and resetFields restores it.
     */
    private var areaCode = "852"
    /**
     * State of the terms checkbox. It starts checked, and registration is refused while it is
     * false.
     */
    private var agreed = true
    /**
     * Step inside 22003. Step 1 collects the account and the code. Step 2 reuses both fields to
     * take the new password twice.
     */
    private var mode = 1
    /**
     * 1 means email: mail hint, requestEmailCode, and an empty area code sent on reset. 2 means
     * phone: areaCode is shown and sent. The forget-password button toggles it.
     */
    private var areaMode: Int = 1

    /** The field watchers that updateLayoutForMode added last. */
    private var mailWatcher: TextWatcher? = null
    /**
     * Both watcher handles are kept because removeTextChangedListener needs the same instance that
     * was added.
     */
    private var passwordWatcher: TextWatcher? = null

    /**
     * 22003 accepts a match from either validator, while every other flow checks the email one
     * only.
     */
    private val emailValidator = InputValidator.emailRegex()
    private val phoneValidator = InputValidator.phoneRegex()

    /**
     * Because this starts at creation time, the main button ignores taps during the first second
     * after the activity is built.
     */
    private var lastClickTime = System.currentTimeMillis()

    /**
     * On registration, a host in this list skips the confirmation dialog. Any other host, unless
     * yahooPattern matches, asks the user to confirm the typed address first.
     */
    private val emailDomains = arrayListOf(
        "qq.com", "163.com", "126.com", "gmail.com", "sina.com", "foxmail.com", "139.com", "sohu.com", "sina.cn",
        "vip.qq.com", "189.cn", "aliyun.com", "tom.com", "21cn.com", "dingtalk.com", "189.cn", "maker.example",
        "mail.utoronto.ca", "company-a.example", "company-b.example", "company-c.example", "company-d.example", "icloud.com", "me.com",
        "136.com", "outlook.com", "hotmail.com", "live.com", "live.cn", "yahoo.com"
    )

    /**
     * matches must cover the whole host. The literal prefix may be followed by any text, and the
     * unescaped dot matches any character. A host that has another label before the prefix never
     * matches.
     */
    private val yahooPattern = Regex("yahoo.co([\\s\\S]*)")

    /**
     * These only change how the main button looks. Its click handler checks the inputs again on
     * its own, so a disabled-looking button still reacts.
     */
    val buttonEnabledRes: Int = R.drawable.reg_login_btn_selector
    val buttonDisabledRes: Int = R.drawable.reg_login_btn_02

    /**
     * Sends the stored email and the typed code to verifyAccount. Any status from 200 to 300
     * inclusive counts as success; anything else shows the verify tip.
     */
    private fun verifyCredentials() {
        LoadingHelper.showLoading(findViewById(R.id.loginscene_bg))
        ApiClient.verifyAccount(this, email, resetPassword) { code, res ->
            LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))
            if (200 <= code && 300 >= code) {
                // The finish and the navigation are posted through handler, not run inside the
                // callback.
                handler.post {
                    this.finish()
                    RKApplication.sessionManager!!.let {
                        // With no main activity registered, a new one is opened. Otherwise the
                        // existing one is told to run its version check after this screen closes.
                        if (it.mainActivity == null) {
                            Navigator.openMain(this)
                        } else {
                            this.finish()
                            RKApplication.sessionManager!!.mainActivity!!.postVersionCheck()
                        }
                    }
                }
            } else {
                showSnackbarRes(R.string.verify_tips_text)
            }
        }
    }

    private fun hideSoftInput() {
        // Uses the root layout's window token; flag 0 asks for no special hide behaviour.
        val inputManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(findViewById<RelativeLayout>(R.id.loginscene_bg).windowToken, 0)
    }


    /**
     * Shows a countdown banner only when the app language is "zh" and the session holds a news
     * config. Its JSON needs a "name" and an "end_time" in epoch seconds. If end_time is 200000 s
     * ahead, 200000/86400 gives 2 days. Under 86400 s gives 0, which picks the "timing" string.
     * Any exception, such as a missing key making getString throw, is logged, and the banner stays
     * as it was.
     */
    private fun updateNewsBanner() {
        try {
            val tvNews = findViewById<View>(R.id.login_btn_news_text) as TextView
            val ivNews = findViewById<View>(R.id.login_iv_news_icon) as ImageView
            var newsConfig: String = RKApplication.sessionManager!!.newsConfig
            // Any other language empties the config, so the banner is hidden.
            newsConfig = if ("zh" == ApiClient.getLanguage(this)) newsConfig else ""
            if (newsConfig.isEmpty()) {
                tvNews.visibility = View.INVISIBLE
                ivNews.visibility = View.INVISIBLE
                return
            }
            // If parsing yields null, name is "" and endTime is 0. endTime > now is then false, so
            // the banner hides.
            val obj: JSONObject? = ThreadUtils.parseJsonObject(newsConfig)
            var name = obj?.getString("name") ?: ""
            val endTime: Int = obj?.getInt("end_time") ?: 0
            val now = (System.currentTimeMillis() / 1000).toInt()
            if (endTime > now) {
                tvNews.visibility = View.VISIBLE
                ivNews.visibility = View.VISIBLE
                val diff: Int = endTime - now
                val days = diff / 60 / 60 / 24
                var desc = if (days == 0) getString(R.string.news_tips_text_timing) else getString(R.string.news_tips_text)
                desc = String.format(desc, name, days)
                tvNews.text = desc
            } else {
                tvNews.visibility = View.INVISIBLE
                ivNews.visibility = View.INVISIBLE
            }
        } catch (exception: Exception) {
            ErrorLogger.logException(exception)
        }
    }

    /**
     * 设置不同页面的显示
     */
    private fun updateLayoutForMode() {

        val input_2x_mail = findViewById<EditText>(R.id.editText_2x_login_input_mail)
        // Input types are reset on every call because step two of 22003 switches both fields to
        // masked password input.
        input_2x_mail.inputType = InputType.TYPE_CLASS_TEXT

        val input_2x_pw = findViewById<EditText>(R.id.editText_2x_login_input_password)
        input_2x_pw.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        val btn_do = findViewById<Button>(R.id.button_2x_login_do)
        // Starts disabled-looking. The watchers below switch it on once the inputs meet their
        // length checks.
        btn_do.setBackgroundResource(buttonDisabledRes)

        val protocol_layout = findViewById<View>(R.id.login_2x_read)
        protocol_layout.visibility = View.INVISIBLE

        //        Return Button
        val backButton = findViewById<Button>(R.id.button_2x_login_back)
        backButton.setOnClickListener { finish() }

        //        check button
        findViewById<ImageButton>(R.id.login_2x_select).setImageResource(R.drawable.reg_tool_03)

        findViewById<Button>(R.id.button_2x_login_forget_password_by_type).visibility = View.GONE
        findViewById<Button>(R.id.btn_2x_login_city_code).visibility = View.GONE
        findViewById<TextView>(R.id.login_2x_tip_register).visibility = View.GONE
        findViewById<TextView>(R.id.layout_2x_login_promo_code).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.imageView_2x_login_icon_mail).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.imageView_2x_login_icon_pw).visibility = View.INVISIBLE

        findViewById<TextView>(R.id.login_2x_tip_phone).visibility = View.GONE
        findViewById<Button>(R.id.button_2x_login_forget_password_by_type).visibility = View.GONE
        findViewById<TextView>(R.id.layout_2x_login_promo_code).visibility = View.GONE

        // Zero width collapses the icons so they take no space while invisible.
        findViewById<View>(R.id.imageView_2x_login_icon_mail).layoutParams.width = 0
        findViewById<View>(R.id.imageView_2x_login_icon_pw).layoutParams.width = 0

        // In 22003, the city-code button is shown only in step 1 with the phone setting of
        // areaMode.
        if (loginType == 22003) {
            if (this.mode == 1) {
                findViewById<Button>(R.id.btn_2x_login_city_code).visibility = if (areaMode == 1) View.GONE else View.VISIBLE
            } else if (this.mode == 2) {
                findViewById<Button>(R.id.btn_2x_login_city_code).visibility = View.GONE
                findViewById<Button>(R.id.button_2x_login_forget_password_by_type).visibility = View.GONE
            }
        }

        when (loginType) {
            // Password login. The right button leads to registration. The left button, labelled
            // with the trial string, switches to 22003 through its listener further down.
            22001 -> {
                findViewById<Button>(R.id.button_2x_login_right).setText(R.string.login_register)

                findViewById<Button>(R.id.button_2x_login_left).visibility = View.VISIBLE
                findViewById<Button>(R.id.button_2x_login_left).setText(R.string.trial)

                findViewById<Button>(R.id.button_2x_login_do).setText(R.string.login_btn)
                findViewById<Button>(R.id.button_2x_login_getCode).visibility = View.GONE
                findViewById<EditText>(R.id.editText_2x_login_input_password).setHint(R.string.password_input_mail_tips_welcome)
                findViewById<EditText>(R.id.editText_2x_login_input_mail).setHint(R.string.mail_input_tips_welcome)
            }//End Case
            22003 -> {
                findViewById<LinearLayout>(R.id.login_2x_read).visibility = View.INVISIBLE
                findViewById<Button>(R.id.button_2x_login_right).setText(R.string.login_btn)
                findViewById<Button>(R.id.button_2x_login_left).visibility = View.GONE
                findViewById<Button>(R.id.button_2x_login_do).setText(R.string.login_btn_code)

                findViewById<Button>(R.id.button_2x_login_getCode).visibility = View.VISIBLE
                findViewById<EditText>(R.id.editText_2x_login_input_password).setHint(R.string.password_input_code_tips_welcome)

                // Plain text so the typed code stays readable.
                findViewById<EditText>(R.id.editText_2x_login_input_password).inputType = InputType.TYPE_CLASS_TEXT

                val hint = if (areaMode == 1) R.string.mail_input_tips_welcome else R.string.new_phone_input_tips_welcome
                findViewById<EditText>(R.id.editText_2x_login_input_mail).setHint(hint)

                // For example, areaCode "852" gives "+852".
                val numberCode = String.format("+%s", this.areaCode)
                findViewById<Button>(R.id.btn_2x_login_city_code).text = numberCode

            }//End Case
            // Registration shows the agreement row, the promo field and a checkbox image matching
            // agreed.
            22004 -> {
                findViewById<TextView>(R.id.login_2x_tip_register).visibility = View.VISIBLE
                findViewById<View>(R.id.login_2x_read).visibility = View.VISIBLE
                findViewById<Button>(R.id.button_2x_login_getCode).visibility = View.GONE
                (findViewById<Button>(R.id.button_2x_login_right)).setText(R.string.register_btn)
                findViewById<Button>(R.id.button_2x_login_left).visibility = View.GONE
                findViewById<Button>(R.id.button_2x_login_do).setText(R.string.login_register)

                findViewById<EditText>(R.id.editText_2x_login_input_mail).setHint(R.string.mail_input_tips_welcome)
                findViewById<EditText>(R.id.editText_2x_login_input_password).setHint(R.string.password_input_mail_tips_welcome)

                findViewById<TextView>(R.id.layout_2x_login_promo_code).visibility = View.VISIBLE
                val drawableRelease = if (agreed) R.drawable.reg_tool_02 else R.drawable.reg_tool_03
                findViewById<ImageButton>(R.id.login_2x_select).setImageResource(drawableRelease)

                findViewById<EditText>(R.id.layout_2x_login_promo_code).hint = getString(R.string.promotions_input_tips_welcome)
                findViewById<EditText>(R.id.layout_2x_login_promo_code).isEnabled = true

                // When the session already holds a promo code, it is shown only as the hint and
                // the field is locked empty. The invite code read at submit is then "".
                if (RKApplication.sessionManager!!.promoCode.length > 0) {
                    findViewById<EditText>(R.id.layout_2x_login_promo_code).hint = RKApplication.sessionManager!!.promoCode
                    findViewById<EditText>(R.id.layout_2x_login_promo_code).setText("")
                    findViewById<EditText>(R.id.layout_2x_login_promo_code).isEnabled = false
                }

            }//End Case
            22005 -> {
                findViewById<LinearLayout>(R.id.login_2x_read).visibility = View.GONE
                findViewById<Button>(R.id.button_2x_login_right).visibility = View.GONE
                findViewById<Button>(R.id.button_2x_login_left).visibility = View.GONE
                findViewById<Button>(R.id.button_2x_login_do).setText(R.string.login)
                findViewById<Button>(R.id.button_2x_login_getCode).visibility = View.VISIBLE
                findViewById<EditText>(R.id.editText_2x_login_input_password).setHint(R.string.password_input_code_tips_welcome)
                findViewById<EditText>(R.id.editText_2x_login_input_password).inputType = InputType.TYPE_CLASS_TEXT


                // These locals shadow the email field of the class.
                val phone: String = RKApplication.sessionManager!!.savedPhone
                val email: String = RKApplication.sessionManager!!.savedEmail

                // With a saved phone, the account field is cleared and editable. Otherwise it is
                // filled with the saved email and made unfocusable, so the code can only be asked
                // for that address.
                if (phone != "") {
                    findViewById<EditText>(R.id.editText_2x_login_input_mail).setHint(R.string.mail_input_tips_welcome)
                    findViewById<EditText>(R.id.editText_2x_login_input_mail).setText("")
                    findViewById<EditText>(R.id.editText_2x_login_input_mail).isFocusable = true
                } else {
                    findViewById<EditText>(R.id.editText_2x_login_input_mail).setText(email)
                    findViewById<EditText>(R.id.editText_2x_login_input_mail).isFocusable = false
                }
            }//End Case
        }
        // Switches between the mail and phone variants and rebuilds the layout, which updates the
        // hint and the city-code button.
        findViewById<Button>(R.id.button_2x_login_forget_password_by_type).setOnClickListener {
            areaMode = if (areaMode == 1) 2 else 1
            updateLayoutForMode()
        }
        // While countdownSeconds is not 0, a valid tap silently does nothing.
        findViewById<Button>(R.id.button_2x_login_getCode).setOnClickListener(View.OnClickListener {
            hideSoftInput()
            when (loginType) {
                22003 -> {
                    val emailStr = normalizeEmail(findViewById<EditText>(R.id.editText_2x_login_input_mail).text.toString())

                    if ((emailValidator.matches(emailStr) || phoneValidator.matches(emailStr)) && emailStr.length >= 6) {

                        if (countdownSeconds == 0L) {
                            loading = true

                            LoadingHelper.showLoading(findViewById(R.id.loginscene_bg))

                            // areaMode 1 asks for an email code, and 2 asks for a phone code with
                            // areaCode.
                            if (areaMode == 1) {
                                ApiClient.requestEmailCode(emailStr, 1) { code, res ->
                                    loading = false
                                    LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))
                                    if (200 <= code && 300 >= code) {
                                        email = emailStr
                                        codeSent = true
                                        showSnackbarRes(R.string.login_sent_verify_code)

                                        handler.post { startCountdownTimer() }
                                    } else {
                                        // A positive code means the server answered, so its errMsg
                                        // is shown. A code of 0 or below is treated as no
                                        // connection.
                                        if (code > 0) {
                                            val obj = ThreadUtils.parseJsonObject(res)
                                            val msg = obj?.getString("errMsg") ?: 0

                                            showSnackbar(msg.toString())

                                        } else {
                                            showSnackbarRes(R.string.login_can_not_connect_server)
                                        }
                                    }
                                }
                            } else {
                                ApiClient.requestVerificationCode(areaCode, emailStr) { code, res ->
                                    loading = false
                                    LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))
                                    if (200 <= code && 300 >= code) {
                                        email = emailStr
                                        codeSent = true
                                        showSnackbarRes(R.string.login_sent_verify_code)

                                        handler.post { startCountdownTimer() }
                                    } else {
                                        if (code > 0) {
                                            val obj = ThreadUtils.parseJsonObject(res)
                                            val msg = obj?.getString("errMsg") ?: 0

                                            showSnackbar(msg.toString())

                                        } else {
                                            showSnackbarRes(R.string.login_can_not_connect_server)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        showSnackbarRes(R.string.login_error_input)
                    }
                }
                // This flow accepts email only, and only a status of exactly 202 counts as sent.
                22005 -> {
                    val emailStr = normalizeEmail(findViewById<EditText>(R.id.editText_2x_login_input_mail).text.toString())
                    if (!emailValidator.matches(emailStr) || emailStr.length < 6) {
                        showSnackbarRes(R.string.login_error_input)
                    } else {

                        if (countdownSeconds == 0L) {
                            loading = true

                            LoadingHelper.showLoading(findViewById(R.id.loginscene_bg))

                            ApiClient.sendEmailCode(emailStr) { code, res ->
                                loading = false
                                LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))

                                if (code == 202) {
                                    email = emailStr
                                    codeSent = true
                                    showSnackbarRes(R.string.login_sent_verify_code)

                                    handler.post { startCountdownTimer() }
                                } else {
                                    val obj = ThreadUtils.parseJsonObject(res)
                                    // errCode 1605 shows the sent_verify_code_over message. Any
                                    // other code, or a body that fails to parse (read as 0), shows
                                    // the account error.
                                    when (obj?.getInt("errCode") ?: 0) {
                                        1605 -> showSnackbarRes(R.string.sent_verify_code_over)
                                        else -> showSnackbarRes(R.string.login_account_error)
                                    }
                                }
                            }
                        }
                    }
                }

            }
        })
        // 22001 goes to 22004, and both 22003 and 22004 go back to 22001. 22005 hides this button
        // and has no case.
        findViewById<Button>(R.id.button_2x_login_right)
                .setOnClickListener(View.OnClickListener {
                    when (loginType) {
                        22001 -> {
                            loginType = 22004
                            updateLayoutForMode()
                        }//End Case
                        22003 -> {
                            loginType = 22001
                            updateLayoutForMode()
                        }//End Case
                        22004 -> {
                            loginType = 22001
                            updateLayoutForMode()
                        }//End Case
                    }
                })
        // The watchers of the previous mode go, so they do not pile up over switches.
        findViewById<EditText>(R.id.editText_2x_login_input_mail).removeTextChangedListener(mailWatcher)
        // In 22001 this watcher only ever enables the button; switching back to disabled happens
        // only in the password watcher.
        findViewById<EditText>(R.id.editText_2x_login_input_mail)
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable) {
                        val input_mail = findViewById<EditText>(R.id.editText_2x_login_input_mail)
                        val emailStr = normalizeEmail(input_mail.text.toString())

                        if (loginType == 22001) {
                            if (emailValidator.matches(emailStr) && emailStr.length >= 6) {
                                findViewById<Button>(R.id.button_2x_login_do)
                                        .setBackgroundResource(buttonEnabledRes)
                            }
                        }
                    }
                }.also { mailWatcher = it })
        findViewById<EditText>(R.id.editText_2x_login_input_password).removeTextChangedListener(passwordWatcher)
        findViewById<EditText>(R.id.editText_2x_login_input_password)
                .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    }

                    // Runs on every edit of the second field and sets the main button's look for
                    // the current flow.
                    override fun afterTextChanged(s: Editable) {
                        when (loginType) {
                            22001 -> {
                                val input_mail = findViewById<EditText>(R.id.editText_2x_login_input_mail)
                                val emailStr = normalizeEmail(input_mail.text.toString())
                                // && binds tighter than ||. So the check passes for a valid
                                // address of 6 or more characters, or for an empty account field.
                                // A non-empty invalid address leaves the background unchanged.
                                if (emailValidator.matches(emailStr) && emailStr.length >= 6 || emailStr.length <= 0) {
                                    if (s.toString().length >= 6) {
                                        findViewById<Button>(R.id.button_2x_login_do)
                                                .setBackgroundResource(buttonEnabledRes)
                                    } else {
                                        findViewById<Button>(R.id.button_2x_login_do)
                                                .setBackgroundResource(buttonDisabledRes)
                                    }
                                }
                            }//End Case
                            22003 -> {
                                // Step 1 needs a code of at least 6 characters and a code already
                                // sent. Step 2 needs both fields to match exactly with at least 6
                                // characters.
                                if (mode == 1) {
                                    if (s.toString().length >= 6 && codeSent) {


                                        findViewById<Button>(R.id.button_2x_login_do)
                                                .setBackgroundResource(buttonEnabledRes)
                                    } else {
                                        findViewById<Button>(R.id.button_2x_login_do).setBackgroundResource(buttonDisabledRes)
                                    }
                                } else {
                                    val input_mail = findViewById<EditText>(R.id.editText_2x_login_input_mail)
                                    val emailStr = normalizeEmail(input_mail.text.toString())
                                    val passwordStr = s.toString()

                                    if (emailStr == passwordStr && passwordStr.length >= 6) {
                                        findViewById<Button>(R.id.button_2x_login_do)
                                                .setBackgroundResource(buttonEnabledRes)
                                    } else {
                                        findViewById<Button>(R.id.button_2x_login_do)
                                                .setBackgroundResource(buttonDisabledRes)
                                    }
                                }
                            }//End Cas
                            // Only the length of the second field is checked here.
                            22004, 22005 -> {
                                if (s.toString().length >= 6) {
                                    findViewById<Button>(R.id.button_2x_login_do)
                                            .setBackgroundResource(buttonEnabledRes)
                                } else {
                                    findViewById<Button>(R.id.button_2x_login_do)
                                            .setBackgroundResource(buttonDisabledRes)
                                }
                            }//End Case
                        }
                    }
                }.also { passwordWatcher = it })
        findViewById<Button>(R.id.button_2x_login_left)
                .setOnClickListener(View.OnClickListener {
                    // Clears state and both fields before showing 22003, so no earlier code or
                    // address carries over.
                    resetFields()
                    loginType = 22003
                    updateLayoutForMode()
                })

        findViewById<Button>(R.id.button_2x_login_do)
                .setOnClickListener(
                        View.OnClickListener {
                            // Taps less than 1000 ms after the last accepted tap are dropped.
                            if (System.currentTimeMillis() - lastClickTime < 1000) {
                                return@OnClickListener
                            }
                            lastClickTime = System.currentTimeMillis()
                            when (loginType) {
                                22005 -> {

                                    val input_2x_pw = findViewById<EditText>(R.id.editText_2x_login_input_password)
                                    resetPassword = input_2x_pw.text.toString()

                                    // A code shorter than 6 characters is ignored without a
                                    // message.
                                    if (resetPassword.length >= 6) {
                                        verifyCredentials()
                                    }
                                }
                                22001 -> {
                                    loginWithPassword(0)
                                }//end Case
                                22003 -> {

                                    // The account typed now is only length-checked. The address
                                    // sent later is the one stored in email when the code was
                                    // sent.
                                    if (mode == 1) {
                                        if (codeSent && findViewById<EditText>(R.id.editText_2x_login_input_mail).text.length >= 6) {
                                            val passwordStr = findViewById<EditText>(R.id.editText_2x_login_input_password).text.toString()
                                            if (passwordStr.length < 6) {
                                                return@OnClickListener
                                            }
                                            resetPassword = passwordStr

                                            // From here both fields are masked new-password
                                            // entries. They are cleared, relabelled, and mode
                                            // moves to 2.
                                            findViewById<EditText>(R.id.editText_2x_login_input_mail).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                            findViewById<EditText>(R.id.editText_2x_login_input_password).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                                            findViewById<EditText>(R.id.editText_2x_login_input_password).setText("")
                                            findViewById<EditText>(R.id.editText_2x_login_input_mail).setText("")

                                            findViewById<Button>(R.id.button_2x_login_do).setBackgroundResource(buttonDisabledRes)
                                            findViewById<Button>(R.id.button_2x_login_do).setText(R.string.login_add_password_btn)
                                            findViewById<EditText>(R.id.editText_2x_login_input_mail).setHint(R.string.input_email)
                                            findViewById<EditText>(R.id.editText_2x_login_input_password).setHint(R.string.input_new_password)
                                            findViewById<Button>(R.id.btn_2x_login_city_code).visibility = View.GONE
                                            findViewById<Button>(R.id.button_2x_login_getCode).visibility = View.GONE

                                            mode = 2
                                        }
                                    } else if (mode == 2) {

                                        // The first entry goes through normalizeEmail, so spaces
                                        // around it are trimmed before it is compared with the raw
                                        // second entry. For example, "abc123" twice passes.
                                        // "abc12" twice gives password_invalid. Different entries
                                        // give email_different.
                                        val emailStr = normalizeEmail(findViewById<EditText>(R.id.editText_2x_login_input_mail).text.toString())
                                        val passwordStr = findViewById<EditText>(R.id.editText_2x_login_input_password).text.toString()
                                        if (emailStr != passwordStr || passwordStr.length < 6 || passwordStr.length > 16) {
                                            if (emailStr != passwordStr) {
                                                showSnackbarRes(R.string.email_different)
                                            } else {
                                                showSnackbarRes(R.string.password_invalid)
                                            }
                                        } else {
                                            // The new password is taken from the first entry,
                                            // which at this point equals the second.
                                            password = emailStr
                                            resetPasswordRequest()
                                        }
                                    }
                                }//end Case
                                22004 -> {
                                    // Stored in the fields so that registerAccount, called now or
                                    // from the dialog, reads them.
                                    email = normalizeEmail(findViewById<EditText>(R.id.editText_2x_login_input_mail).text.toString())
                                    password = findViewById<EditText>(R.id.editText_2x_login_input_password).text.toString()

                                    // Checks run in order: address, then password length of 6 to
                                    // 16, then agreement. Only the first failure is shown.
                                    if (!emailValidator.matches(email) || email.length < 6) {
                                        showSnackbarRes(R.string.login_error_input)
                                    } else if (password.length < 6 || password.length > 16) {
                                        showSnackbarRes(R.string.login_error_password)
                                    } else if (!agreed) {
                                        showSnackbarRes(R.string.check_error_invalid)
                                    } else {
                                        inviteCode = findViewById<EditText>(R.id.layout_2x_login_promo_code).text.toString()
                                        // The host is the text after the first '@', up to any
                                        // second '@'.
                                        val emailHost = email.split("@")[1]
                                        // An unknown host opens a confirmation dialog. OK
                                        // registers, and Cancel leaves the form as it is for
                                        // editing.
                                        if (!emailDomains.contains(emailHost) && !yahooPattern.matches(emailHost)) {

                                            val builder = AppDialog.AlertDialogBuilder(this)
                                            val desc = getString(R.string.txt_confirm_email)
                                            builder.setMessage(String.format(desc, email))

                                            builder.setPositiveButton(R.string.common_ok) { _, _ -> registerAccount() }
                                            builder.setNegativeButton(R.string.common_cancel) { _, _ -> }
                                            builder.create().show()


                                        } else {
                                            registerAccount()
                                        }
                                    }
                                }//end Case
                            }
                        })

        //        check Button
        findViewById<ImageButton>(R.id.login_2x_select)
                .setOnClickListener {
                    // The image shown is the state after this toggle, which is set on the next
                    // line.
                    if (agreed) findViewById<ImageButton>(R.id.login_2x_select).setImageResource(R.drawable.reg_tool_03)
                    else findViewById<ImageButton>(R.id.login_2x_select).setImageResource(R.drawable.reg_tool_02)

                    agreed = !agreed
                }

        val rel = findViewById<View>(R.id.loginscene_bg) as RelativeLayout
        // Sound is turned off so taps that only hide the keyboard make no click.
        rel.setSoundEffectsEnabled(false)
        findViewById<RelativeLayout>(R.id.loginscene_bg)
                .setOnClickListener { v: View ->
                    when (v.id) {
                        R.id.loginscene_bg -> {
                            hideSoftInput()
                        }
                    }
                }


        val privacy = findViewById<TextView>(R.id.login_2x_privacy_policy)
        privacy.setOnClickListener {
            Navigator.openPrivacyPolicy(this)
        }

        val terms = findViewById<TextView>(R.id.login_2x_terms_of_service)
        terms.setOnClickListener {
            Navigator.openTermsOfService(this)
        }
    }

    /**
     * accountType is passed straight to signIn, and both callers pass 0. The local email and
     * password shadow the fields of the same names, which stay unchanged. Status 200 marks the
     * session logged in, records the login with TCAgent and opens the main screen. A body with
     * errCode 3303 opens the device dialog. Any other non-zero status shows errMsg, and 0 shows a
     * generic failure text.
     */
    private fun loginWithPassword(accountType:  Int) {
        ThreadUtils.runOnMain { hideSoftInput() }

        val email = normalizeEmail(findViewById<EditText>(R.id.editText_2x_login_input_mail).text.toString())
        val password = findViewById<EditText>(R.id.editText_2x_login_input_password).text.toString()
        if (!emailValidator.matches(email) || email.length < 6) {
            showSnackbarRes(R.string.login_error_input)
        } else if (password.length < 6 || password.length > 16) {
            showSnackbarRes(R.string.login_error_password)
        } else {
            LoadingHelper.showLoading(findViewById(R.id.loginscene_bg))

            ApiClient.signIn(this, handler, email, password, accountType) { code, result ->

                LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))

                if (code == 200) {
                    RKApplication.sessionManager!!.isLoggedIn = true

                    TCAgent.onLogin(email, TDAccount.AccountType.TYPE1, email)

                    Navigator.openMain(this)
                } else if (code != 0) {
                    val obj = ThreadUtils.parseJsonObject(result)
                    val msg = obj?.getString("errMsg") ?: ""

                    val errType = obj?.getInt("errCode") ?: 0
                    if (errType == 3303) {
                        // Posted because it builds a dialog from inside the request callback.
                        handler.post {
                            showDeviceDialog(obj?.getJSONArray("devices"))
                        }
                    } else {
                        showSnackbar(msg)
                    }
                } else {
                    showSnackbar("login failed, error code: $code")
                }
            }
        }
    }

    /**
     * Uses the email, password and inviteCode fields that the 22004 branch of the main button
     * filled in. Status 0 shows the connection message, and any other non-200 status shows errMsg.
     * Status 200 records the registration with TCAgent and then, through handler, hides loading,
     * marks the session logged in and opens the main screen.
     */
    private fun registerAccount() {
        fun afterRegisterSucceeded() {
            RKApplication.sessionManager!!.isLoggedIn = true

            Navigator.openMain(this)
        }

        LoadingHelper.showLoading(findViewById(R.id.loginscene_bg))

        ApiClient.register(this, handler, email, password, inviteCode) { code, result ->
            if (code == 0) {
                LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))

                showSnackbarRes(R.string.login_can_not_connect_server)
            } else if (code != 200) {
                LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))

                val obj = ThreadUtils.parseJsonObject(result)
                val msg = obj?.getString("errMsg") ?: ""

                showSnackbar(msg)
            } else {
                TCAgent.onRegister(email, TDAccount.AccountType.REGISTERED, email)

                handler.post {
                    LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))

                    if (code == 200) {
                        afterRegisterSucceeded()
                    }
                }
            }
        }
    }

    private fun normalizeEmail(s: String): String = s.replace("\uff20", "@").trim()

    /**
     * Does not touch loginType or the countdown, so callers set loginType and call
     * updateLayoutForMode themselves. Clearing the fields fires both text watchers.
     */
    private fun resetFields() {
        email = ""
        password = ""
        resetPassword = ""
        inviteCode = ""
        areaCode = "852"
        agreed = true
        mode = 1
        areaMode = 1
        mode = 1
        codeSent = false

        findViewById<EditText>(R.id.editText_2x_login_input_password).setText("")
        findViewById<EditText>(R.id.editText_2x_login_input_mail).setText("")
    }

    private fun resetPasswordRequest() {
        LoadingHelper.showLoading(findViewById(R.id.loginscene_bg))
        // The mail setting of areaMode sends an empty area code; the phone setting sends areaCode.
        val realCode = if (areaMode == 1) "" else areaCode

        // Sends the address the code went to, the new password and the code held in resetPassword.
        ApiClient.sendResetRequest(realCode, email, password, resetPassword) { code, res ->
            LoadingHelper.hideLoading(findViewById(R.id.loginscene_bg))

            if (200 <= code && 300 >= code) {
                showSnackbarRes(R.string.login_reset_success)

                // After a short delay, state is reset and the password-login layout is rebuilt.
                handler.postDelayed({
                    resetFields()

                    loginType = 22001
                    updateLayoutForMode()
                }, 100)

            } else {
                if (code > 0) {
                    showSnackbarRes(R.string.login_reset_error)
                } else {
                    showSnackbarRes(R.string.login_can_not_connect_server)
                }
            }

        }
    }

    /*
        Lists the account's other devices; the selected one can be unbound and the login retried
     */
    private fun showDeviceDialog(devices: JSONArray?) {
        // Does nothing when the response has no "devices" array.
        if (null == devices) return

        val dialog = Dialog(this, R.style.MyDialog)
        val view = View.inflate(this, R.layout.otherdevices_dialog, null)
        dialog.setContentView(view)

        val window = dialog.window
        window?.setGravity(Gravity.CENTER)
        window?.decorView?.setPadding(0, 0, 0, 0)
        // The dialog is stretched to full width and wraps its height.
        val attr = window.getAttributes()
        attr.width = ViewGroup.LayoutParams.MATCH_PARENT
        attr.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setAttributes(attr)

        // The first device starts selected, so confirming without a choice unbinds index 0.
        var selectIndex = 0
        val buttons = ArrayList<RadioButton>()

        val tips = view.findViewById<View>(R.id.unbind_device_tips) as TextView
        val format = getString(R.string.unbind_device_tips)
        tips.text = String.format(format, devices.length())

        view.findViewById<View>(R.id.close).setOnClickListener { dialog.dismiss() }
        // Unbinds the selected device by its uid and device_id. A 204 closes the dialog and
        // retries the password login with the field values. Any other status shows a
        // non-cancelable alert whose button copies the errMsg from the response to the clipboard.
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            val obj = devices.getJSONObject(selectIndex)
            val uid = obj.getString("uid")
            val deviceId = obj.getString("device_id")
            ApiClient.unbindDevice(uid, deviceId) { code, result ->
                if (code == 204) {
                    dialog.dismiss()

                    loginWithPassword(0)
                } else {
                    handler.post {
                        val builder = AppDialog.AlertDialogBuilder(this)
                        builder.setTitle(R.string.common_info_text)
                        builder.setMessage(R.string.device_limit_error_tips)
                        builder.setPositiveButton(R.string.copy_device_info_btn) { _, _ ->
                            val obj = ThreadUtils.parseJsonObject(result)
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("text", obj?.getString("errMsg")))
                            LoadingHelper.release(this)
                            dialog.dismiss()
                        }
                        builder.setCancelable(false)
                        builder.create().show()
                    }
                }
            }
        }

        val layout = view.findViewById<View>(R.id.layout) as LinearLayout

        val length = devices.length()
        // Rows and radio buttons both carry their index as a tag and share this listener, which
        // keeps exactly one button checked.
        val clickListener = View.OnClickListener { v ->
            selectIndex = v.tag as Int
            for (rb in buttons) {
                rb.isChecked = selectIndex == rb.tag as Int
            }
        }
        for (i in 0..length - 1) {
            val obj = devices.getJSONObject(i)

            val item = View.inflate(this, R.layout.otherdevices_dialog_item, null)
            val image = item.findViewById<ImageView>(R.id.image)
            val platform = obj.getString("platform")

            // Unknown platform strings get the Android icon.
            val drawable = when (platform) {
                "darwin" -> R.drawable.device_limit_osx
                "win32" -> R.drawable.device_limit_windows
                "ios" -> R.drawable.device_limit_ios
                "linux" -> R.drawable.device_limit_linux
                else -> R.drawable.device_limit_android
            }

            image.setImageResource(drawable)

            (item.findViewById<View>(R.id.device_name) as TextView).text = obj.getString("device_name")
            (item.findViewById<View>(R.id.device_model) as TextView).text = obj.getString("device_model")
            val radioButton = item.findViewById<View>(R.id.radio_button) as RadioButton

            buttons.add(radioButton)
            radioButton.isChecked = i == selectIndex
            radioButton.tag = i
            radioButton.setOnClickListener(clickListener)

            item.tag = i
            item.setOnClickListener(clickListener)

            layout.addView(item)
        }

        dialog.show()
    }

    /**
     * Counts 60 s in 1 s ticks. Each tick floors the remaining milliseconds to seconds; for
     * example, 42300 ms shows "42s". onFinish sets countdownSeconds to 0, which lets the code
     * button send again, and restores its label.
     */
    private fun startCountdownTimer() {
        countdownSeconds = 60
        if (null != countDownTimer) {
            countDownTimer!!.cancel()
        }
        countDownTimer = object : CountDownTimer(countdownSeconds * 1000, 1000) {
            override fun onFinish() {
                countdownSeconds = 0
                handler.post {
                    findViewById<Button>(R.id.button_2x_login_getCode).setText(R.string.login_send_verify_code)
                }

            }

            override fun onTick(millisUntilFinished: Long) {
                countdownSeconds = millisUntilFinished / 1000
                handler.post {
                    findViewById<Button>(R.id.button_2x_login_getCode).setText("${countdownSeconds.toInt()}s")
                }

            }
        }.start()
    }

    /**
     * Enter, on key down only, acts as a tap on the main button. Exceptions from the default
     * dispatch are swallowed and reported as not handled.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (KeyEvent.KEYCODE_ENTER == event.keyCode && event.action == KeyEvent.ACTION_DOWN) {
            findViewById<Button>(R.id.button_2x_login_do).performClick()
            return true
        }

        return try {
            super.dispatchKeyEvent(event)
        } catch (e: Exception) {
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A picker result carrying "Name" and "AreaCode" replaces areaCode and relabels the
        // city-code button.
        if (25001 == resultCode) {
            if (data?.getStringExtra("Name") != null) {
                val newAreaCode = data.getStringExtra("AreaCode")
                if (newAreaCode != null) {
                    areaCode = newAreaCode

                    findViewById<Button>(R.id.btn_2x_login_city_code).setText(String.format("+%s", areaCode))
                }
            }
        } else if (25003 == requestCode) {
            if (RKApplication.sessionManager!!.isLoggedIn) {
                try {
                    startService(Intent(this, RKLogSceneUtils::class.java))
                } catch (e: Exception) {
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.loginscene)

        // With no extras at all, the login layout 22001 is used.
        loginType = intent?.extras?.getInt("type") ?: 22001

        updateLayoutForMode()
        updateNewsBanner()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the ticks so they no longer post label updates after the screen is gone.
        countDownTimer?.cancel()
    }

    override fun showSnackbarRes(desc: Int) {
        showSnackbar(getString(desc))
    }

    /**
     * Posts to handler so that request callbacks can call it. One Snackbar is created and reused;
     * later calls replace its text and show it again.
     */
    override fun showSnackbar(desc: String) {
        handler.post {
            if (snackbar == null) {
                snackbar = Snackbar.make(findViewById<RelativeLayout>(R.id.loginscene_bg), desc, Snackbar.LENGTH_LONG).setAction("Action", null)
            } else {
                snackbar?.setText(desc)
            }
            snackbar?.show()
        }
    }

}
