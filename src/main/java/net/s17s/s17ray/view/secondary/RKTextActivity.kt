/*
 * Shows one of three fixed text pages chosen by the "type" extra: 24001, 24002 or 24003. onCreate
 * sets the matching title, colours the title bar and switches to a white back icon, then calls
 * updateText for the body. Type 24003 shows sessionManager.contentText instead of a string
 * resource.
 */
package net.s17s.s17ray.view.secondary

import android.os.Bundle
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.view.base.RKActivityBase

class RKTextActivity : RKActivityBase() {

    private var textType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.select2x_layout_text)

        val extras = intent.extras
        // 24001 is the default only when there are no extras at all. If extras exist but lack
        // "type", Bundle.getInt returns 0, which matches no branch, so the title and body keep
        // their layout values.
        textType = if (extras != null) extras.getInt("type") else 24001

        findViewById<ImageButton>(R.id.select_title).setOnClickListener{
            finish()
        }

        when(textType) {
            24001 -> findViewById<TextView>(R.id.title_name).setText(R.string.miaoshu)
            24002 -> findViewById<TextView>(R.id.title_name).setText(R.string.banquan)
            24003 -> findViewById<TextView>(R.id.title_name).setText(R.string.select_other)
        }
        findViewById<RelativeLayout>(R.id.layout_title_bg).setBackgroundColor(resources.getColor(R.color.client436))
        findViewById<TextView>(R.id.title_name).setTextColor(resources.getColor(R.color.white))
        findViewById<ImageButton>(R.id.select_title).setImageResource(R.drawable.select2x_bacl_white)

        updateText()
    }

    private fun updateText() {
        when (textType) {
            24001 -> findViewById<TextView>(R.id.text_2x_text).setText(R.string.please_input_text1)
            24002 -> findViewById<TextView>(R.id.text_2x_text).setText(R.string.please_input_text2)
            24003 -> {
                val text = RKApplication.sessionManager!!.contentText
                if (text.isEmpty()) {
                    // finish only schedules the close, so the return keeps an empty text from
                    // being set.
                    finish()
                    return
                }
                findViewById<TextView>(R.id.text_2x_text).text = text
            }
        }
    }
}
