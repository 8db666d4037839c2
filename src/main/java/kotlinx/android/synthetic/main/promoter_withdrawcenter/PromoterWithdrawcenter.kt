// The views of layout promoter_withdrawcenter as the Kotlin Android Extensions plugin would give them
// (that plugin is not available to this Maven build): one property per id the screen uses.
package kotlinx.android.synthetic.main.promoter_withdrawcenter

import android.app.Activity
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R

/**
 * Every read here is a fresh findViewById. title_name, select_title and layout_title_bg have the
 * same names as the about-us accessors in another package, so a file that imports both sets gets
 * ambiguous calls.
 */
val Activity.title_name: TextView get() = findViewById(R.id.title_name)
val Activity.select_title: ImageButton get() = findViewById(R.id.select_title)
/**
 * Typed RelativeLayout here, while the about-us set reads the same id as a plain View.
 */
val Activity.layout_title_bg: RelativeLayout get() = findViewById(R.id.layout_title_bg)
/**
 * The value is looked up anew on each access, so code that uses it many times may keep it in a
 * local.
 */
val Activity.promoter_wdc_commission: TextView get() = findViewById(R.id.promoter_wdc_commission)
val Activity.promoter_wdc_commission_lave: TextView get() = findViewById(R.id.promoter_wdc_commission_lave)
val Activity.promoter_wdc_more: TextView get() = findViewById(R.id.promoter_wdc_more)
val Activity.promoter_wdc_getnow: TextView get() = findViewById(R.id.promoter_wdc_getnow)
val Activity.promoter_wdc_bg: RelativeLayout get() = findViewById(R.id.promoter_wdc_bg)
