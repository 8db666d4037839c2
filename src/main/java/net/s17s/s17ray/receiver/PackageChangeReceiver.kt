/*
 * Recreates the attached activity when a broadcast arrives. The weak reference keeps a closed
 * screen from being held in memory.
 */
package net.s17s.s17ray.receiver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

/** An app was installed or removed: the attached app list screen is built again to show it. */
class PackageChangeReceiver : BroadcastReceiver() {

    private var screen: WeakReference<Activity>? = null

    fun attach(activity: Activity) {
        screen = WeakReference(activity)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Nothing happens before attach, after the activity is collected, or while it is finishing
        // or destroyed.
        screen?.get()?.takeUnless { it.isFinishing || it.isDestroyed }?.recreate()
    }
}
