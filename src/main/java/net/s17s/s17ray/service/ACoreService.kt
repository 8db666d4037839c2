/*
 * Keeps a VPN service alive and checks VPN consent before it is started. On creation it listens
 * for start requests and starts and binds the VPN service, restarting it when the connection
 * drops. On destruction it tries to start itself again. A start request goes on as a
 * start_vpn_service broadcast if consent is already given; otherwise it opens a consent activity
 * that carries the system prompt and the request.
 */
package net.s17s.s17ray.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Messenger
import android.os.StrictMode

class ACoreService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        // The binder only keeps the bind alive; a plain Handler ignores any messages sent to it.
        return Messenger(Handler()).binder;
    }

    override fun onCreate() {

        // Permits all operations, such as disk and network access, on the calling main thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
            .permitAll().build())
        super.onCreate()

        registerInternalReceiver(broadcastReceiver, IntentFilter(("start_vpn")))

        startVpnService()
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(connection)
        unregisterReceiver(broadcastReceiver)

        try {
            // Restarts itself after destruction, and any exception, such as a refused background
            // start, is ignored.
            startService(Intent(this, ACoreService::class.java))
        } catch (e: Exception) {
        }
    }

    private var connection = object : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName?, binder: IBinder?) {
            sendBroadcast(Intent("get_vpn_service_state").setPackage(packageName))
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            startVpnService()
        }
    }

    private fun startVpnService() {
        val intent = Intent(this, ACoreVPNService::class.java)
        intent.action = "net.s17s.s17vpn.service.ACoreVPNService.0213n=asd-2nzxc=v-cas=df"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 on, a service started from the background must be started as a
            // foreground service.
            startForegroundService(intent)
        } else {
            startService(intent)
        }

        // Binding lets onServiceDisconnected start the VPN service again if its process dies.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                "start_vpn" -> {
                    prepareVpnPermission(intent)
                }
            }
        }
    }

    private fun prepareVpnPermission(intent: Intent?) {
        // prepare returns null when consent is already granted, and otherwise the system consent
        // intent.
        val consentRequest = VpnService.prepare(this)
        if (consentRequest == null) {
            // The incoming intent is reused with all its extras, and only its action and package
            // change.
            intent!!.action = "start_vpn_service";
            intent.setPackage(packageName)
            sendBroadcast(intent)
        } else {
            val consent = Intent(this, V2RayServiceUserConsentActivity::class.java).apply {
                // The consent activity receives both the system prompt and the start request with
                // its extras.
                putExtra("Object", consentRequest)
                putExtra("vpnIntent", intent)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            startActivity(consent)
        }
    }
}

/** Registers a receiver of the app's own broadcasts: from Android 13 on, no other app can send to it. */
internal fun Context.registerInternalReceiver(receiver: BroadcastReceiver, filter: IntentFilter) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(receiver, filter)
