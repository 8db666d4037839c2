package net.s17s.s17ray.view.secondary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.view.base.RKActivityBase

class RKShareDesktopClientActivity : RKActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_share_desktop_client)
        findViewById<Button>(R.id.layout_share_desktop_client_copy).setOnClickListener {
            val clipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip includes the scheme even though the button label shows only the host.
            clipboardManager.setPrimaryClip(
                ClipData.newPlainText("text", "https://" + ApiUrls.getDesktopClientHost())
            )
            showSnackbarRes(R.string.tips_copy_success)
        }
        findViewById<ImageButton>(R.id.select_title).setOnClickListener { finish() }
        findViewById<RelativeLayout>(R.id.layout_title_bg).setBackgroundColor(
            resources.getColor(R.color.colorPrimary)
        )
        findViewById<TextView>(R.id.title_name).setTextColor(
            resources.getColor(R.color.TextBlackColor)
        )
        findViewById<ImageButton>(R.id.select_title).setImageResource(R.drawable.back_btn)
        findViewById<Button>(R.id.layout_share_desktop_client_copy).text = ApiUrls.getDesktopClientHost()
        findViewById<TextView>(R.id.title_name).text = ""
    }
}
