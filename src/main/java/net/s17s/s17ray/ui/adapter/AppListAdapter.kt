/*
 * Draws each app row and lets a tap toggle whether that app goes through the proxy. The selection
 * itself lives in RKAppListActivity, which the adapter asks on every bind and every tap, and the
 * filter text is highlighted in the app names.
 */
package net.s17s.s17ray.ui.adapter

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import net.s17s.s17ray.model.AppInfo
import net.s17s.s17ray.R
import net.s17s.s17ray.view.secondary.RKAppListActivity

/**
 * The per-app proxy list: icon, name and package of each app and a check box; a tap on a row
 * chooses or drops the app through the screen (which keeps at least one). [filter] is marked in the names.
 */
open class AppListAdapter(
    private val activity: RKAppListActivity,
    private val layoutRes: Int,
    apps: ArrayList<AppInfo>,
    private val filter: String = ""
) : ArrayAdapter<AppInfo>(activity, layoutRes, apps) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(layoutRes, parent, false)
        val app = getItem(position)!!
        view.findViewById<ImageView>(R.id.app_icon).setImageDrawable(app.icon)
        view.findViewById<TextView>(R.id.app_name).text = marked(app.appName)
        view.findViewById<TextView>(R.id.app_package).text = app.packageName
        val check = view.findViewById<CheckBox>(R.id.app_check)
        check.isChecked = activity.isSelected(app.packageName)
        // The listener is set again on every bind so that a recycled row toggles the app it now
        // shows. The check is read back afterwards because the screen may refuse the change.
        view.setOnClickListener {
            if (activity.isSelected(app.packageName)) activity.deselectApp(app) else activity.selectApp(app)
            check.isChecked = activity.isSelected(app.packageName)
        }
        return view
    }

    private fun marked(name: String): CharSequence {
        // The match ignores case and only the first one counts: filter "ma" in "Gmail" gives at 1
        // and colors characters 1 and 2. An empty filter, or no match, leaves the name plain.
        val at = if (filter.isEmpty()) -1 else name.indexOf(filter, ignoreCase = true)
        if (at < 0) return name
        return SpannableString(name).apply {
            setSpan(ForegroundColorSpan(Color.RED), at, at + filter.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
