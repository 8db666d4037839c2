/*
 * Drives the app's broadcast entry points as the system would, against the stub API server. These
 * are push command and message intents, the permission screen the push SDK opens, the
 * install-referrer broadcast and the connection shortcut. Each test starts a fresh stub server and
 * points the app at it. broadcast() sends an intent limited to this package and then drains the
 * main looper, so receivers have run before the assertions. Effects on the server arrive on other
 * threads, so those checks go through waitFor.
 */
package net.s17s.s17ray

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.view.secondary.RKPermissionActivity
import net.s17s.s17ray.view.secondary.RKShortcutsActivity
import net.s17s.s17ray.view.secondary.RKTips
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stub.server.StubServer
import stub.server.push

/** What the system starts: the push receiver and its permission trampoline, the install referrer, the shortcut. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private lateinit var server: StubServer
    /**
     * Read on each use because Robolectric gives every test a new application instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RKApplication

    @Before
    fun startServer() {
        // This also sets the app's API domain to the server's port, so every call in the test
        // reaches only this server.
        server = startStubServer()
    }

    @After
    fun stopServer() = server.stop()

    private fun broadcast(intent: Intent) {
        // setPackage keeps delivery to this app's receivers. Broadcasts are delivered through the
        // main looper, so idle() runs them before the caller continues.
        app.sendBroadcast(intent.setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Wraps one push command, its single argument and its result code in an intent with the push
     * SDK's receive-message action.
     */
    private fun command(name: String, arg: String, result: Long) =
        Intent(MiPushClient.ACTION_RECEIVE_MESSAGE).putExtra(MiPushClient.KEY_COMMAND, MiPushCommandMessage(name, listOf(arg), result))

    @Test
    fun registrationResultUploadsTheIdTheServerHolds() {
        // A nonzero result goes first; its id must never reach the server, which is checked after
        // the successful one below.
        broadcast(command("register", "reg-failed", 70000001))
        broadcast(command("register", "reg-42", 0))
        // The upload runs off the main thread, so waitFor polls the server's record of ids.
        assertTrue(waitFor { server.push.regIds()["reg-42"] == "" })
        assertFalse(server.push.regIds().containsKey("reg-failed"))
    }

    /** The push SDK lacks a permission: the trampoline asks for it, and once given, push registers and subscribes. */
    @Test
    fun permissionTrampolineFinishesWhenGrantedAndPushThenRegisters() {
        val screen = requestPermissionsFromPush()
        // Granted in the shadow before the result callback, as the system would have done, so the
        // re-registration finds the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The screen is answered with request code 25004 and a grant for the one permission it
        // asked for.
        screen.onRequestPermissionsResult(25004, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(screen.isFinishing)
        assertTrue(waitFor { server.push.regIds().size == 1 })
        // After registering, push subscribes to a general topic and to one built from the client's
        // current region in lower case; for example, region "XX" gives "Android-xx".
        assertEquals(listOf("Android", "Android-" + ApiClient.currentRegion().lowercase()), MiPushClient.getAllTopic(app))
    }

    @Test
    fun permissionTrampolineFinishesWhenRefused() {
        val screen = requestPermissionsFromPush()
        // Cleared so the emptiness check below sees only broadcasts caused by the refusal.
        shadowOf(app).clearBroadcastIntents()
        screen.onRequestPermissionsResult(25004, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(screen.isFinishing)
        // push is not registered again
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun permissionTrampolineWithNothingMissingFinishesAndPushRegisters() {
        // Lets the start-up work queued by the app's onCreate run first, so its push broadcasts
        // are gone before the clear.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).clearBroadcastIntents()
        // Launched directly and asking for a permission the test application already holds, so the
        // screen has nothing to request.
        val asked = Intent().putExtra("permissions", arrayOf(Manifest.permission.READ_PHONE_STATE))
        val screen = Robolectric.buildActivity(RKPermissionActivity::class.java, asked).setup().get()
        assertTrue(screen.isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == MiPushClient.ACTION_RECEIVE_MESSAGE })  // push registers again
    }

    /** Push registers again on a device where the permission was taken back. */
    private fun requestPermissionsFromPush(): RKPermissionActivity {
        shadowOf(Looper.getMainLooper()).idle()
        // Takes back the permission the test application grants at start, so the push SDK's
        // registration finds it missing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        MiPushClient.registerPush(app, RKApplication.PUSH_APP_ID, RKApplication.PUSH_APP_KEY)
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity also takes the intent off the queue; it must be the trampoline, or
        // the assertion fails.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(RKPermissionActivity::class.java.name, started.component!!.className)
        val screen = Robolectric.buildActivity(RKPermissionActivity::class.java, started).setup().get()
        // setup() runs the screen's permission request, and the shadow records exactly which
        // permissions it asked for.
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        return screen
    }

    @Test
    fun arrivedMessageShowsOnTheOpenTips() {
        // The tips screen stays open while the message arrives; its layout is where the message
        // text must appear.
        val tips = Robolectric.buildActivity(RKTips::class.java).setup().get()
        broadcast(Intent(MiPushClient.ACTION_MESSAGE_ARRIVED).putExtra(MiPushClient.KEY_MESSAGE, MiPushMessage().apply {
            content = "New nodes in Tokyo"
            topic = "Android"
            isNotified = true
        }))
        val shown = tips.findViewById<LinearLayout>(R.id.layout_rk_tip_bg)
        // Only the layout's direct children are searched, so the text must be a TextView added
        // straight into it.
        assertTrue((0 until shown.childCount).any { (shown.getChildAt(it) as? TextView)?.text == "New nodes in Tokyo" })
    }

    @Test
    fun installReferrerIsTrackedAsInstall() {
        // Clears events from earlier tests and from this app's start, so the list holds only what
        // the referrer broadcast records.
        Analytics.reset()
        broadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=site"))
        assertEquals(listOf("INSTALL"), Analytics.events)
    }

    @Test
    @Config(shadows = [VpnTest.ShadowVpnBuilder::class])
    fun shortcutTogglesTheConnection() {
        // Makes Robolectric bind the app's real services, so the shortcut reaches the VPN path.
        // The property is cleared in finally so that later tests in the process are not affected.
        System.setProperty("robolectric.bindRealServices", "true")
        try {
            // A null prepare result means VPN consent is already given, so no consent screen
            // interrupts the toggle.
            ShadowVpnService.setPrepareResult(null)
            // The session config and the stored node give the connect something to start; the
            // test's VPN builder shadow hands out a temp file as the tunnel.
            RKApplication.sessionManager!!.configJson = JSONObject("""{"uid":"u-1","uid_rate":"u-2","alterid":4,"port":443}""")
            AppPrefs.panelConfig = """{"server":"10.1.2.3","port":9443,"domain":"example.net","host":"n1"}"""
            val states = ArrayList<Int>()
            app.coreContext.setListener { state, _ -> states.add(state) }
            shadowOf(Looper.getMainLooper()).idle()
            // The shortcut is launched twice. The first launch must end in state 2 with the VPN
            // running, the second in state 4 with it stopped, so each launch flips the connection.
            for (expected in listOf(2, 4)) {
                val shortcut = Robolectric.buildActivity(RKShortcutsActivity::class.java).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(shortcut.isFinishing)
                // The whole state list is the failure message, so an unexpected sequence shows in
                // the report.
                assertEquals(states.toString(), expected, states.last())
                assertEquals(expected == 2, app.isVpnRunning)
            }
        } finally {
            System.clearProperty("robolectric.bindRealServices")
        }
    }
}
