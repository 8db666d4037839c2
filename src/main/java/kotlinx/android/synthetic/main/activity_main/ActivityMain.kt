// The view accessors the Kotlin Android Extensions plugin generated for layout activity_main
// (the plugin is not available to a Maven build): each looks its view up in the activity's window.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RelativeLayout
import net.s17s.s17ray.R

/**
 * Each read calls findViewById again and caches nothing, so the view can only be found once the
 * activity's content holds this id.
 */
val Activity.activity_parent: RelativeLayout get() = findViewById(R.id.activity_parent)
val Activity.activity_drawer_parent: LinearLayout get() = findViewById(R.id.activity_drawer_parent)
/**
 * Same lookup-per-read rule as the accessors above; only the id differs.
 */
val Activity.drawer_item_container: LinearLayout get() = findViewById(R.id.drawer_item_container)
