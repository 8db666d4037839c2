/*
 * Runs the system VPN consent screen for a pending start and turns its result into either the
 * start broadcast or a cancel broadcast, then closes.
 */
package net.s17s.s17ray.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Asks the user for the VPN consent with the intent ACoreService got from VpnService.prepare ("Object").
 * When it is given, the original start request ("vpnIntent") goes on as "start_vpn_service"; otherwise
 * "cancel_vpn_permission_request" is sent. Then it finishes.
 */
class V2RayServiceUserConsentActivity : Activity() {

    companion object {
        private const val REQUEST_VPN_CONSENT = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on the first creation. After a recreation the consent screen is already
        // open, and its result still arrives.
        if (savedInstanceState == null) {
            startActivityForResult(intent.getParcelableExtra<Intent>("Object"), REQUEST_VPN_CONSENT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN_CONSENT) return
        val vpnIntent = intent.getParcelableExtra<Intent>("vpnIntent")
        if (resultCode == RESULT_OK && vpnIntent != null) {
            // The saved start request is reused with its extras intact. Only its action and
            // package change, so it reaches the app's own start receiver.
            vpnIntent.action = "start_vpn_service"
            vpnIntent.setPackage(packageName)
            sendBroadcast(vpnIntent)
        } else {
            sendBroadcast(Intent("cancel_vpn_permission_request").setPackage(packageName))
        }
        finish()
    }
}
