/*
 * Shows the promoter introduction screen with a styled title bar and a button that leads to the
 * promoter application page.
 */
package net.s17s.s17ray.view.promoter

import android.os.Bundle
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterIntroductionActivity : RKActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promoter_introduction)
        val title = findViewById<TextView>(R.id.title_name)
        title.setText("代理模式")
        val backButton = findViewById<ImageButton>(R.id.select_title)
        backButton.setOnClickListener { this.finish() }
        findViewById<RelativeLayout>(R.id.layout_title_bg).setBackgroundColor(getResources().getColor(R.color.color_f7f2fe))
        findViewById<TextView>(R.id.title_name).setTextColor(getResources().getColor(R.color.color_7b51df))
        findViewById<ImageButton>(R.id.select_title).setImageResource(R.mipmap.icon_go_back)
        // Finishing after opening the application page means going back from that page does not
        // return to this screen.
        findViewById<TextView>(R.id.promoter_btn_apply_for_promoter).setOnClickListener {
            Navigator.openApplyPromoter(this);
            this.finish();
        }
    }
}
