package net.s17s.s17ray.ui.adapter

import net.s17s.s17ray.model.AppInfo
import net.s17s.s17ray.view.secondary.RKAppListActivity

/** The per-app proxy list with the chosen apps first (in the order given otherwise). */
class AppSortedAdapter(activity: RKAppListActivity, layoutRes: Int, apps: ArrayList<AppInfo>, filter: String = "") :
    AppListAdapter(activity, layoutRes, ArrayList(apps.sortedBy { !activity.isSelected(it.packageName) }), filter)
