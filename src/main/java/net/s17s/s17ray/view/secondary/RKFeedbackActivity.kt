/*
 * Collects an optional email and a feedback text and sends them as a log entry after checking
 * them. submit stops early when checkLoginRequired returns true, and it rejects empty text and
 * text under 10 characters with a snackbar.
 */
package net.s17s.s17ray.view.secondary

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.aliyun.sls.android.sdk.model.Log
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase

class RKFeedbackActivity : RKActivityBase() {

    private var emailInput: EditText? = null
    private var contentInput: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        emailInput = findViewById(R.id.layout_feedback_email)
        contentInput = findViewById(R.id.layout_feedback_content)

        findViewById<TextView>(R.id.layout_feedback_submit).setOnClickListener { submit() }
        findViewById<ImageButton>(R.id.layout_feedback_title_back).setOnClickListener { finish() }
    }

    private fun submit() {
        val len = contentInput?.text?.length ?: 0

        if (checkLoginRequired()) {
            return
        } else if (len == 0) {
            showSnackbarRes(R.string.feedback_nk_input)
            return
        } else if (len < 10) {
            showSnackbarRes(R.string.feedback_too_short)
            return
        }

        val email = emailInput?.text.toString()
        val rawContent = contentInput?.text.toString()
        // Replaces double quotes, braces and backslashes with similar characters; {"a"}, for
        // example, becomes ('a').
        val content = rawContent.replace("\"", "'")
                .replace("{", "(")
                .replace("}", ")")
                .replace("\\", "/")

        // sendLog runs on a background thread with "FEEDBACK" and "feedback", and its lambda fills
        // in content and email. The toast, result 10009 and finish follow at once without waiting
        // for it.
        ThreadUtils.runInBackground {
            val app: RKApplication = RKApplication.instance!!
            app.sendLog("FEEDBACK","feedback") { log: Log ->
                log.PutContent("content", content)
                log.PutContent("email", email)
            }
        }

        showToastRes(R.string.feedback_commit_ok)
        setResult(10009)
        finish() //提交完成返回
    }

}
