/*
 * Fills the about screen with a description built from the app name followed by footer text from
 * ApiClient, and appends the official site address to its label. The terms, privacy and site
 * labels are underlined and each opens its page through Navigator. The header gets a white
 * background, a black title colour and a black back arrow that finishes the screen.
 */
package net.s17s.s17ray.view.secondary

import android.graphics.Paint
import android.os.Bundle
import kotlinx.android.synthetic.main.secondary_aboutus.*
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.view.base.RKActivityBase

class RKAboutus : RKActivityBase() {
    private val appName = RKApplication.sessionManager!!.appName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.secondary_aboutus)

        // The tip_aboutus_context string is a format pattern into which appName is substituted.
        val mainInfo = String.format(getString(R.string.tip_aboutus_context), appName)
        val btmInfo = ApiClient.footerText
        val info =  mainInfo + "\n\n" + btmInfo
        aboutus_context.text = info

        // Appends ": " and the site address to the label text already set by the layout.
        aboutus_offical_site.text = aboutus_offical_site.text.toString() + ": " + ApiUrls.officialSite

        // The underline is added to the paint's other flags, such as anti-aliasing.
        aboutus_terms_of_service.paint.flags = aboutus_terms_of_service.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        aboutus_privacy_policy.paint.flags = aboutus_privacy_policy.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        aboutus_offical_site.paint.flags = aboutus_offical_site.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        aboutus_terms_of_service.setOnClickListener {
            Navigator.openTermsOfService(this)
        }
        aboutus_privacy_policy.setOnClickListener {
            Navigator.openPrivacyPolicy(this)
        }
        aboutus_offical_site.setOnClickListener {
            Navigator.openOfficialSite(this)
        }

        select_title.setOnClickListener {
            finish()
        }
        layout_title_bg.setBackgroundColor(resources.getColor(R.color.colorWhite))
        title_name.setTextColor(resources.getColor(R.color.colorBlack))
        select_title.setImageResource(R.drawable.arrow_back_black_48dp)

        // Clears the title, so the header shows only the back arrow.
        title_name.text = ""
    }
}
