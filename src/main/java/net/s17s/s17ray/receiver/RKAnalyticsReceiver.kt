/*
 * Handles an install-referrer broadcast: passes the same context and intent to the analytics
 * library's campaign tracking receiver first, then records an install event.
 */
package net.s17s.s17ray.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.analytics.CampaignTrackingReceiver
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.analytics.AnalyticsEvent

class RKAnalyticsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        //google play
        CampaignTrackingReceiver().onReceive(context, intent)

        intent?.extras?.getString("referrer")

        Analytics.track(AnalyticsEvent.INSTALL)

    }
}
