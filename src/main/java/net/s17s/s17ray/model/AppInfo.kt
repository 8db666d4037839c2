package net.s17s.s17ray.model

import android.graphics.drawable.Drawable

/** An installed app as the per-app proxy lists show it; [order] 0 sorts it among the chosen ones. */
class AppInfo(val appName: String, val packageName: String, var icon: Drawable?, val isSystem: Boolean, var order: Int)
