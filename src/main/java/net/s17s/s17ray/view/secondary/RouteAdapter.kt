/*
 * An ArrayAdapter that fills the given layout's icon and name views from each AppInfo.
 */
package net.s17s.s17ray.view.secondary

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.model.AppInfo

/** The apps smart routing sends through the VPN, as cards of icon and name. */
class RouteAdapter(activity: Activity, private val layoutRes: Int, apps: ArrayList<AppInfo>) : ArrayAdapter<AppInfo>(activity, layoutRes, apps) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused, so the layout must always contain both route_app_icon and
        // route_app_name.
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
        // getItem returns a value for any position the list passes in, which lies within the
        // adapter's count.
        val app = getItem(position)!!
        view.findViewById<ImageView>(R.id.route_app_icon).setImageDrawable(app.icon)
        view.findViewById<TextView>(R.id.route_app_name).text = app.appName
        return view
    }
}
