/*
 * Relaunches the app's start screen when a broadcast arrives, but only if the "preference_boot"
 * setting in default shared preferences is on, which it is not by default.
 */
package net.s17s.s17ray.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import net.s17s.s17ray.view.main.RKStartActivity

class RKBootReceiver : BroadcastReceiver() {

    private fun isBootEnabled(context: Context?): Boolean {
        if (context == null) return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean("preference_boot", false)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (isBootEnabled(context)) {
            val boot = Intent(context, RKStartActivity::class.java).apply {
                // A receiver's context is not an activity, so starting an activity from it needs a
                // new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context?.startActivity(boot)
        }
    }


}
