/*
 * Exercises connecting and disconnecting through the app's core context and services, with real
 * services bound and a builder shadow that opens a temp file as the tunnel. setUp records every
 * state the core context reports into states and drops those from start-up. Tests compare that
 * list, or its last entry, with the expected codes: a connect reports 2 and a stop reports 4.
 * Tests that go through the main screen start the stub server, sign in, and log each start and
 * stop broadcast to the core's services in sent. tearDown destroys the main screen and stops the
 * server and the session's scheduler.
 */
package net.s17s.s17ray

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.data.Country
import net.s17s.s17ray.service.ACoreService
import net.s17s.s17ray.service.V2RayServiceUserConsentActivity
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import net.s17s.s17ray.view.main.RKMainActivity
import net.s17s.s17ray.view.main.RKStartActivity
import org.json.JSONArray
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stub.server.StubServer
import stub.server.mainScreen
import java.io.File

/** The VPN path as the app joins it: ACoreContext -> ACoreService -> ACoreVPNService, bound as on a device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnTest.ShadowVpnBuilder::class])
class VpnTest {

    /** The host has no tunnel device: the system's establish() hands out a plain file instead. */
    @Implements(VpnService.Builder::class)
    class ShadowVpnBuilder {
        @Implementation
        protected fun establish(): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private val app get() = RuntimeEnvironment.getApplication() as RKApplication
    private val states = ArrayList<Int>()
    /**
     * A node in the stored panel-config shape: server address, port, domain and host.
     */
    private val node = JSONObject("""{"server":"10.1.2.3","port":9443,"domain":"example.net","host":"n1"}""")

    @Before
    fun setUp() {
        // Binds the app's real services, so startVpn reaches ACoreService and the VPN service
        // itself.
        System.setProperty("robolectric.bindRealServices", "true")
        // Null means consent is already given; tests that need the consent screen set an intent
        // instead.
        ShadowVpnService.setPrepareResult(null)
        // Account config with port 443 and an extra port 8443, both expected back from the weights
        // page.
        RKApplication.sessionManager!!.configJson = JSONObject("""{"uid":"u-1","uid_rate":"u-2","alterid":4,"port":443,"ports":[8443]}""")
        app.coreContext.setListener { state, _ -> states.add(state) }
        idle()
        // Drops the states that start-up produced, so each test's list begins empty.
        states.clear()
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.bindRealServices")
        main?.pause()?.stop()?.destroy()
        // Only tests that opened the main screen have a server, and its scheduler is cancelled
        // before the server stops.
        server?.let { RKApplication.sessionManager!!.scheduler.cancel(); it.stop() }
    }

    private var server: StubServer? = null
    private var main: ActivityController<RKMainActivity>? = null
    /** What the core's services were sent: each start's server name, and "stop_vpn_service". */
    private val sent = ArrayList<String>()

    /** A signed-in account's main screen, as the start page opens it, with the nodes loaded. */
    private fun mainScreen(): RKMainActivity {
        server = startStubServer().also { signIn(it, "me@example.com") }
        app.registerReceiver(object : BroadcastReceiver() {
            // Start broadcasts carry the node's server name; the stop broadcast has none, so its
            // action is recorded instead.
            override fun onReceive(context: Context, intent: Intent) { sent.add(intent.getStringExtra("serverName") ?: intent.action!!) }
        }, IntentFilter("start_vpn").apply { addAction("stop_vpn_service") })
        AppPrefs.isGuidePending = false  // not the app's first start
        val start = Robolectric.buildActivity(RKStartActivity::class.java).setup().get()
        // the session's answer comes after the screen's start, as over a network: a new trial account does not connect by itself
        main = synchronized(server!!.mainScreen) { Robolectric.buildActivity(RKMainActivity::class.java, shadowOf(start).nextStartedActivity).setup() }
        // The node list fills in once the server answers; waitFor polls until it is there.
        assertTrue(waitFor { RKApplication.sessionManager!!.nodeList.isNotEmpty() })
        return main!!.get()
    }

    /** A country chosen in the region list, as its row hands it to the main screen. */
    private fun pick(country: Country) {
        // Selecting the country and then sending the two events does what a region row does:
        // update the shown country, then ask for a connect to it.
        RKApplication.sessionManager!!.selectCountry(country, true)
        EventTracker.sendEvent(EventType.UPDATE_MAIN_COUNTRY)
        EventTracker.sendEvent(EventType.SELECTED_REGION_CONNECT)
    }

    /**
     * Compares the state label with a string resource, so tests wait on what the user sees.
     */
    private fun shows(main: RKMainActivity, text: Int) = main.findViewById<TextView>(R.id.home_txt_state).text == main.getString(text)

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The weights page the service's answer opens from the main screen. */
    private fun serverWeights(): JSONArray {
        // Built but not set up; the screen only has to receive the started page.
        val main = Robolectric.buildActivity(RKMainActivity::class.java).get()
        RKApplication.sessionManager!!.mainActivity = main
        // The service's answer reaches the session's main activity, which starts a page carrying
        // the data as JSON in its html extra.
        app.coreContext.requestServerWeights()
        idle()
        val page = shadowOf(main).nextStartedActivity
        assertEquals(21000, page.getIntExtra("type", 0))
        return JSONArray(page.getStringExtra("html"))
    }

    @Test
    fun connectWithConsentShowsConnectedAndTheServiceGotTheServer() {
        // With consent given, startVpn returns true, and one idle is enough for the connected
        // state to be reported once.
        assertTrue(app.coreContext.startVpn(node))
        idle()
        assertEquals(listOf(2), states)
        val weights = serverWeights()
        // The first entry uses the node's server with the account's main port; the second carries
        // the extra port 8443 from the config.
        assertEquals("10.1.2.3", weights.getJSONObject(0).getString("server"))
        // ACoreContext sends the account's port (SessionManager.serverPort) for the node's server
        assertEquals(443, weights.getJSONObject(0).getInt("port"))
        assertEquals(8443, weights.getJSONObject(1).getInt("port"))
    }

    @Test
    fun theCoresReceiversTakeNoBroadcastsOfOtherApps() {
        // Picks the registered receivers whose class lives in ACoreService's package; there must
        // be exactly 8, all registered as not exported.
        val core = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver.javaClass.name.startsWith(ACoreService::class.java.`package`!!.name) }
        assertEquals(8, core.size)
        assertTrue(core.all { it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
    }

    @Test
    fun consentRefusedShowsNotConnectedAndGivenConnects() {
        // A non-null prepare intent makes each connect go through the consent activity.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // A refusal is expected to end in state 5 and a consent in state 2; the consent activity
        // must finish in both cases.
        for ((result, state) in listOf(Activity.RESULT_CANCELED to 5, Activity.RESULT_OK to 2)) {
            app.coreContext.startVpn(node)
            idle()
            val consent = Robolectric.buildActivity(V2RayServiceUserConsentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            // Answers the system consent request that the activity started with this pass's
            // result.
            shadowOf(consent).receiveResult(shadowOf(consent).nextStartedActivity, result, null)
            idle()
            assertEquals(state, states.last())
            assertTrue(consent.isFinishing)
        }
    }

    @Test
    fun disconnectShowsStopped() {
        app.coreContext.startVpn(node)
        idle()
        app.coreContext.stopVpn()
        idle()
        // the service itself answers "stopped" too
        app.coreContext.requestVpnServiceState()
        idle()
        assertEquals(listOf(2, 4, 4), states)
        // After the stop, the service reports no servers, so the weights list is empty.
        assertEquals(0, serverWeights().length())
    }

    @Test
    fun notificationActionTogglesTheSession() {
        // The stored node that the notification's action connects to.
        AppPrefs.panelConfig = node.toString()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The app's notification is the only one, and its first action toggles the session: the
        // first send connects and the second disconnects.
        shadowOf(nm).allNotifications.single().actions[0].actionIntent.send()
        idle()
        assertEquals(2, states.last())
        assertTrue(app.isVpnRunning)
        shadowOf(nm).allNotifications.single().actions[0].actionIntent.send()
        idle()
        assertEquals(4, states.last())
        assertFalse(app.isVpnRunning)
    }

    @Test
    fun acoreServiceRestartedWhileConnectedStillShowsConnected() {
        app.coreContext.startVpn(node)
        idle()
        // A new ACoreService created while connected must report the connected state again.
        Robolectric.buildService(ACoreService::class.java).create()
        idle()
        assertEquals(2, states.last())
    }

    @Test
    fun aSecondNodeStartsWithItsOwnServer() {
        val main = mainScreen()
        pick(Country("Japan", "JP"))
        // Waits for the label the main screen shows after a pick has started a connect.
        assertTrue(waitFor { shows(main, R.string.settings_nick_pulling) })
        // the connect icon stops a running VPN
        main.findViewById<View>(R.id.home_btn_conn_icon).performClick()
        // The label the main screen shows once the core has stopped.
        assertTrue(waitFor { shows(main, R.string.state_8) })
        pick(Country("Singapore", "SG"))
        // Server names come from the stub server's node list for each picked country.
        assertTrue(waitFor { sent.last() == "sg1-b.node.test" })
        // A stop comes between the two starts because the first node was stopped by the icon.
        assertEquals(listOf("jp1-b.node.test", "stop_vpn_service", "sg1-b.node.test"), sent)
    }

    @Test
    fun disconnectStopsTheCoreAndARegionPickedWhileConnectedIsStarted() {
        val main = mainScreen()
        pick(Country("Japan", "JP"))
        assertTrue(waitFor { shows(main, R.string.settings_nick_pulling) })
        pick(Country("Singapore", "SG"))
        // A pick made while connected stops the first node and starts the second with no
        // disconnect click.
        assertTrue(waitFor { sent.last() == "sg1-b.node.test" && shows(main, R.string.settings_nick_pulling) })
        assertEquals(listOf("jp1-b.node.test", "stop_vpn_service", "sg1-b.node.test"), sent)
        main.findViewById<View>(R.id.main_disconnect).performClick()
        assertTrue(waitFor { shows(main, R.string.state_8) })
        // The disconnect button's last broadcast is a stop.
        assertEquals("stop_vpn_service", sent.last())
    }

    @Test
    fun leavingTheMainScreenKeepsTheConnectionAndDisconnectStopsIt() {
        val main = mainScreen()
        pick(Country("Japan", "JP"))
        assertTrue(waitFor { shows(main, R.string.settings_nick_pulling) })
        // A back press, then losing and regaining focus, as when leaving and returning to the
        // screen; none of these may send a stop.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.onWindowFocusChanged(false)
        main.onWindowFocusChanged(true)
        idle()
        // Only the first start was sent, so the core was never stopped.
        assertEquals(listOf("jp1-b.node.test"), sent)
        assertTrue(app.isVpnRunning)
        main.findViewById<View>(R.id.main_disconnect).performClick()
        assertTrue(waitFor { shows(main, R.string.state_8) })
        assertEquals("stop_vpn_service", sent.last())
    }

    @Test
    fun aPickAfterARefusedConsentAsksAgainAndConnects() {
        val main = mainScreen()
        // From here on, every connect needs consent; the main screen is already up.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            pick(Country("Japan", "JP"))
            // waitFor polls until the main screen has started its request with code 27004.
            assertTrue(waitFor { shadowOf(main).peekNextStartedActivityForResult()?.requestCode == 27004 })
            // The first pass refuses and the second consents; only the consented pick may start
            // the core.
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, result, null)
        }
        // Exactly one start after both picks, so the refused pick sent nothing.
        assertTrue(waitFor { sent == listOf("jp1-b.node.test") })
    }

    @Test
    fun aVipNodeChosenInTheNodeListOnAFreeAccountGetsTheServersRefusal() {
        val main = mainScreen()
        // Opens the node list for a result; its intent is taken from the queue so it can be
        // answered.
        main.openNodeList()
        val list = shadowOf(main).nextStartedActivityForResult
        // as the node list leaves it when the account confirms a node it cannot use
        RKApplication.sessionManager!!.currentNode = "hk2"
        // Answered as the node list would be, with result code 10001 and the chosen node id.
        shadowOf(main).receiveResult(list.intent, 10001, Intent().putExtra("nodeId", "hk2"))
        // The server's refusal must show as a dialog with the connect error text; texts() searches
        // its whole view tree.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.let { main.getString(R.string.tips_error_connect_2change) in texts(it.window!!.decorView) } == true })
        // No start was sent for the refused node.
        assertEquals(emptyList<String>(), sent)
    }
}
