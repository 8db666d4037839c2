/*
 * Toggles the app's session when a broadcast with this exact action arrives. Any other action, or
 * a null intent, does nothing.
 */
package net.s17s.s17ray.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.s17s.s17ray.RKApplication

class RKNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if ("net.s17s.s17ray.rknotificationreceiver" == intent?.action) {
            RKApplication.instance!!.handleSessionToggle()
        }
    }

}
