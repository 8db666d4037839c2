// Stand-in for Google Analytics' CampaignTrackingReceiver (play-services-analytics-impl,
// com.google.android.gms.analytics), which cannot be had here: it takes the Play Store's
// INSTALL_REFERRER broadcast and keeps the campaign (the "referrer" extra) in the SDK's preferences,
// where the tracker would send it from with its next hit; nothing is sent.
package com.google.android.gms.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

open class CampaignTrackingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val referrer = intent?.getStringExtra("referrer")
        if (context == null || intent?.action != "com.android.vending.INSTALL_REFERRER" || referrer.isNullOrEmpty()) {
            Log.w("GAv4", "CampaignTrackingReceiver got no install referrer")
            return
        }
        context.getSharedPreferences("gaInstallData", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply()
        Log.i("GAv4", "Campaign kept: $referrer")
    }
}
