/*
 * Robolectric tests for a returning, signed-in user's main screen, driven against a stub server.
 * Setup gives the session a server token, clears the guide flag and registers the core service's
 * binder. start() runs the start page, checks that it opens the main screen, and builds that
 * screen while holding the server's main-screen lock. Every screen built is kept in opened, so
 * teardown can destroy it and cancel the session's scheduler before the server stops. Touches go
 * through the window, and the drawer's slide is stepped by hand.
 */
package net.s17s.s17ray

import android.content.ComponentName
import android.os.Binder
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.core.NodeApi
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.service.ACoreService
import net.s17s.s17ray.utils.DensityUtils
import net.s17s.s17ray.view.animation.RKMainScaleAnimation
import net.s17s.s17ray.view.main.RKMainActivity
import net.s17s.s17ray.view.main.RKNodesActivity
import net.s17s.s17ray.view.main.RKStartActivity
import net.s17s.s17ray.view.secondary.RKAboutus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.Account
import stub.server.MainScreen
import stub.server.StubServer
import stub.server.accountScreens
import stub.server.info
import stub.server.mainScreen
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private lateinit var server: StubServer
    private lateinit var account: Account
    private val session get() = RKApplication.sessionManager!!

    @Before
    fun signedIn() {
        server = startStubServer()
        account = server.accounts.create("me@example.com", "secret1", "")
        // as a sign-in left it
        session.token = server.accounts.newToken(account)
        // The token alone is not enough: the screens also read this flag.
        session.isLoggedIn = true
        // a returning user: the app's first start showed the guide
        AppPrefs.isGuidePending = false
        // the core service binds as on a device
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ACoreService::class.java), Binder())
    }

    /**
     * Controllers of the screens built by start(); a test that destroys one itself removes it from
     * here, so teardown does not destroy it twice.
     */
    private val opened = ArrayList<ActivityController<RKMainActivity>>()

    /** The screens and the session's timer end with the test, so nothing of it runs into the next. */
    @After
    fun stopServer() {
        opened.forEach { it.pause().stop().destroy() }
        session.scheduler.cancel()
        server.stop()
    }

    /**
     * This runs main-looper work due within the next 50 ms of shadow time, such as dialogs posted
     * just after an answer.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun text(main: RKMainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The start page of a returning user, and the main screen it opens. */
    private fun start(): RKMainActivity {
        val start = Robolectric.buildActivity(RKStartActivity::class.java).setup().get()
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(RKMainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("isFromStart", false))
        // the session's answer comes after the screen's start, as over a network: a new trial account does not connect by itself
        return synchronized(server.mainScreen) { Robolectric.buildActivity(RKMainActivity::class.java, intent).also { opened.add(it) }.setup().get() }
    }

    @Test
    fun mainScreenShowsTheAccountsFiguresAndTheNews() {
        server.accountScreens.extend(account, 1, 30)
        server.info.addPlacard("Maintenance tonight", "The HK nodes restart at 02:00")
        val main = start()
        // The flow shown is the free and VIP allowances added together, in the app's own format.
        val flow = DensityUtils.formatFlow(MainScreen.FREE_FLOW + MainScreen.VIP_FLOW, main)
        assertTrue(waitFor { text(main, R.id.left_rk_flow) == flow })
        assertTrue(waitFor { text(main, R.id.main_title) == "VIP" })
        // An account with a plan shows a balance, zero here, where an account without one shows
        // the check-in label.
        assertEquals("¥0.00", text(main, R.id.left_rk_top_checkin))
        assertTrue(waitFor { text(main, R.id.home_btn_news_text) == "Maintenance tonight" })
    }

    @Test
    fun anAccountWithoutPlanShowsTheTrialAndItsCountdown() {
        val main = start()
        assertTrue(waitFor { text(main, R.id.main_title) == main.getString(R.string.trial_connecting_name) })
        assertEquals(main.getString(R.string.checkin), text(main, R.id.left_rk_top_checkin))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_trial_banner).visibility)
        // 24 h of trial: the countdown reads 23:59:xx, or a whole day within the trial's first second
        val countdown = text(main, R.id.main_trial_time)
        // The countdown text is passed as the failure message, so a mismatch shows what was read.
        assertTrue(countdown, countdown.startsWith("23:59:") || countdown == "1d 00:00:00")
    }

    @Test
    fun aNewAccountWithoutPlanSeesTheFirstRunHintOnce() {
        val hint = RuntimeEnvironment.getApplication().getString(R.string.newUserHint)
        // This counts every dialog ever shown whose tree holds the hint text, dismissed ones
        // included, so a repeat would raise the count.
        val hints = { ShadowDialog.getShownDialogs().count { find(it.window!!.decorView) { v -> v is TextView && v.text.toString() == hint } != null } }
        start()
        assertTrue(waitFor { hints() == 1 })
        // The first showing clears the first-run flag, which keeps the second start from showing
        // the hint again.
        assertFalse(AppPrefs.isFirstRun)
        // a second start, once its session answer came, shows none
        val again = start()
        assertTrue(waitFor { text(again, R.id.main_title) == again.getString(R.string.trial_connecting_name) })
        // This gives any late dialog time to appear before the count is checked again.
        idle()
        assertEquals(1, hints())
    }

    @Test
    fun drawerOpensAndItsAboutRowOpensAbout() {
        val main = start()
        idle()
        main.findViewById<View>(R.id.home_Imgbtn_user_icon).performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // the host draws no frames: the drawer's slide is stepped as a frame would
        assertTrue(waitFor { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.LEFT) })
        val rows = main.findViewById<LinearLayout>(R.id.drawer_item_container)
        // The about row is the drawer row holding a label that starts with the about text.
        val about = (0 until rows.childCount).map(rows::getChildAt)
                .first { find(it) { t -> t is TextView && t.text.startsWith(main.getString(R.string.drawer_aboutus)) } != null }
        about.performClick()
        assertEquals(RKAboutus::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** A finger's tap on the middle of [v] where the screen shows it, passed on by the window. */
    private fun touch(main: RKMainActivity, v: View) {
        // Screen coordinates are used because the events go to the decor view, which routes them
        // to whatever lies under that point.
        val at = IntArray(2).also(v::getLocationOnScreen)
        val time = SystemClock.uptimeMillis()
        // A DOWN and an UP with the same time and place make one tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + v.width / 2f, at[1] + v.height / 2f, 0))
    }

    @Test
    fun thePanelAtTheBottomTakesATileTouchAndLeavesTheHeaderItsOwn() {
        val main = start()
        idle()
        touch(main, main.findViewById(R.id.panel_1))
        // A tile in the bottom panel takes the touch and opens the node list, while the header's
        // icon still gets its own touch and opens the drawer.
        assertEquals(RKNodesActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        touch(main, main.findViewById(R.id.home_Imgbtn_user_icon))
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertTrue(waitFor { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.LEFT) })
    }

    @Test
    fun aNodeAboveThePlanIsNotConnectedAndThePlansAreOffered() {
        // the server refuses the VIP node's config to an account without VIP time, gives a free one
        val results = ArrayList<Int>()
        val vip = JSONObject().put("id", "hk2")
        NodeApi.sync(vip) { code, _ -> synchronized(results) { results.add(code) } }
        assertTrue(waitFor { synchronized(results) { results.size == 1 } })
        // The sync callback gets -1001 for the refused VIP node and 200 for the free one.
        assertEquals(-1001, results[0])
        NodeApi.sync(JSONObject().put("id", "hk1")) { code, _ -> synchronized(results) { results.add(code) } }
        assertTrue(waitFor { synchronized(results) { results.size == 2 } })
        assertEquals(200, results[1])

        // the free version's connect button checks the plan before it connects
        AppPrefs.putBoolean("ui_flag", true)
        AppPrefs.protocol = "f"
        AppPrefs.markFirstRunDone()  // the first-run hint was seen: its dialog comes with the session's answer, at any time
        val main = start()
        assertTrue(waitFor { session.nodeList.isNotEmpty() })
        // The current node is set only after the list has arrived, and refreshNodeStatus makes the
        // screen take it up before the press.
        session.currentNode = "hk2"
        main.refreshNodeStatus()
        main.findViewById<View>(R.id.home_btn_conn_icon_lite).performClick()
        // This lets the plan dialog appear before its views are searched.
        idle()
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(find(decor) { it is TextView && it.text.toString() == main.getString(R.string.lit_plan_node_type) } != null)
        (find(decor) { it is Button && it.text.toString() == main.getString(R.string.lit_see_plans) } as Button).performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals("net.s17s.s17ray.view.secondary.RKWebActivity", opened.component!!.className)
        assertEquals(21001, opened.getIntExtra("type", 0))
        // Refusing the node starts no VPN.
        assertFalse(RKApplication.instance!!.isVpnRunning)
    }

    @Test
    fun aSecondMainScreenFinishesTheFirst() {
        val first = start()
        val second = start()
        // Starting a second main screen finishes the first, and the session then points at the
        // newest one.
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)
        assertSame(second, session.mainActivity)
        // the first screen's live timer ends with it: purge() drops the one cancelled task
        opened.removeAt(0).pause().stop().destroy()
        // Destroying the first screen cancels its task, so purge() finds exactly one task to drop.
        assertEquals(1, session.scheduler.purge())
    }

    @Test
    fun theConnectRingTakesTheWidthItMayHaveInAScroll() {
        val ring = RKMainScaleAnimation(RuntimeEnvironment.getApplication(), null)
        // An AT_MOST width of 400 with an unbounded height, as inside a vertical scroll: the ring
        // takes the full 400 px width.
        ring.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(400, ring.measuredWidth)
    }
}
