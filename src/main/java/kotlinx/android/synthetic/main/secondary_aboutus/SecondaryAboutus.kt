// The view accessors the Kotlin Android Extensions plugin generated for layout secondary_aboutus
// (the plugin is not available to a Maven build): each looks its view up in the activity's window.
package kotlinx.android.synthetic.main.secondary_aboutus

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import net.s17s.s17ray.R

/**
 * Like the withdraw-center set, this looks the view up in the window on every read.
 */
val Activity.aboutus_context: TextView get() = findViewById(R.id.aboutus_context)
val Activity.aboutus_offical_site: TextView get() = findViewById(R.id.aboutus_offical_site)
val Activity.aboutus_terms_of_service: TextView get() = findViewById(R.id.aboutus_terms_of_service)
val Activity.aboutus_privacy_policy: TextView get() = findViewById(R.id.aboutus_privacy_policy)
/**
 * select_title, layout_title_bg and title_name repeat names from the withdraw-center accessors, so
 * the import decides which one a call resolves to.
 */
val Activity.select_title: ImageButton get() = findViewById(R.id.select_title)
/**
 * Only View members are reachable here without a cast, unlike the RelativeLayout type the other
 * set gives this id.
 */
val Activity.layout_title_bg: View get() = findViewById(R.id.layout_title_bg)
val Activity.title_name: TextView get() = findViewById(R.id.title_name)
