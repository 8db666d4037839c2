/*
 * Checks the app's entry screens and base-activity helpers under Robolectric. The tests cover the
 * start screen's hand-off and first-run guide, the launcher shortcut read from its XML, the log
 * overlay tied to a server flag, the boot receiver, the guide pager, the repeat-click guard and
 * error text in a snackbar. Tests that need the server start the stub and sign in through the
 * shared helpers; the rest run against the app alone. Started activities are read from
 * Robolectric's shadow queues, where each read removes an entry, so the order of reads matters.
 */
package net.s17s.s17ray

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import net.s17s.s17ray.receiver.RKBootReceiver
import net.s17s.s17ray.service.ACoreService
import net.s17s.s17ray.utils.RKLogSceneUtils
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.component.RKViewPager
import net.s17s.s17ray.view.main.RKLoginActivity
import net.s17s.s17ray.view.main.RKMainActivity
import net.s17s.s17ray.view.main.RKStartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * A bare subclass, so the base class's helpers can be built and called without any real
     * screen's layout.
     */
    class BaseScreen : RKActivityBase()

    private val app get() = RuntimeEnvironment.getApplication()

    /** The first start opens the guide last, over the login screen; the next start hands on alone. */
    @Test
    fun startScreenHandsOnAndShowsTheGuideOnTheFirstStartOnly() {
        val first = Robolectric.buildActivity(RKStartActivity::class.java).setup().get()
        assertTrue(first.isFinishing)
        /**
         * nextStartedActivity hands out the most recent start first, so the guide, started last,
         * comes out before the login screen.
         */
        assertEquals(RKViewPager::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertEquals(RKLoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        /**
         * The first start has passed the guide, so a second start opens only the login screen, and
         * its queue is empty after that one read.
         */
        val second = Robolectric.buildActivity(RKStartActivity::class.java).setup().get()
        assertEquals(RKLoginActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        assertNull(shadowOf(second).nextStartedActivity)
    }

    /** As a launcher does: the launcher activity's shortcut meta-data, its shortcut's intent resolved and started. */
    @Test
    fun launcherShortcutTogglesTheConnection() {
        // Reads the shortcut resource id from the launcher activity's meta-data, as a launcher
        // would.
        val launcher = app.packageManager.getActivityInfo(ComponentName(app, RKStartActivity::class.java), PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(launcher.metaData.getInt("android.app.shortcuts"))
        // Steps through parser events until the first intent element of the shortcut definition.
        while (xml.name != "intent") xml.next()
        val ns = "http://schemas.android.com/apk/res/android"
        val intent = Intent(xml.getAttributeValue(ns, "action"))
                .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
        // Binding to ACoreService gets a plain Binder, so the shortcut's toggle has a bound
        // service to talk to.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ACoreService::class.java), Binder())
        // The target class comes from resolving the intent through the package manager, so the
        // manifest must declare the activity.
        val target = Class.forName(app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name).asSubclass(Activity::class.java)
        (app as RKApplication).isVpnRunning = true
        assertTrue(Robolectric.buildActivity(target, intent).setup().get().isFinishing)
        assertFalse((app as RKApplication).isVpnRunning)
    }

    /** The account the server marks gets the log window on the main screen, once the overlay is allowed; an unmarked one does not. */
    @Test
    fun logOverlayStartsForAnAccountTheServerMarks() {
        val server = startStubServer()
        val account = signIn(server, "me@example.com")
        val session = RKApplication.sessionManager!!
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ACoreService::class.java), Binder())
        val opened = ArrayList<ActivityController<RKMainActivity>>()
        // Each main screen's controller is kept so that all of them can be destroyed at the end.
        fun main() = Robolectric.buildActivity(RKMainActivity::class.java).also { opened.add(it) }.setup().get()
        // The overlay counts as started once a started service of the log scene's class appears.
        fun overlayStarted() = shadowOf(app).allStartedServices.any { it.component?.className == RKLogSceneUtils::class.java.name }
        // a main screen's session check keeps the account's state for the next main screen
        ShadowSettings.setCanDrawOverlays(true)
        main()
        // Waits until the first screen's session check has stored the account's trial from the
        // server.
        assertTrue(waitFor { session.trialRemaining() > 0 })
        main()
        // The account is not marked yet, so this screen must not start the overlay even though
        // drawing over apps is allowed.
        assertFalse(overlayStarted())
        // Marks the account on the stub server and withdraws the overlay permission, so the marked
        // screen has to ask for it.
        account.logScene = true
        ShadowSettings.setCanDrawOverlays(false)
        main()
        // This screen's session check carries the mark into the session; the next screen acts on
        // it.
        assertTrue(waitFor { session.isLogSceneEnabled })
        val marked = main()
        // the overlay permission is asked for (the VPN's consent may be asked after it)
        val ask = generateSequence { shadowOf(marked).nextStartedActivityForResult }.first { it.requestCode == 25003 }
        ShadowSettings.setCanDrawOverlays(true)
        // Answering RESULT_OK once the permission is held lets the screen start the overlay
        // service.
        shadowOf(marked).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertTrue(overlayStarted())
        // Destroys every main screen and cancels the session's scheduler, so their background work
        // does not run into later tests.
        opened.forEach { it.pause().stop().destroy() }
        session.scheduler.cancel()
        server.stop()
    }

    @Test
    fun bootReceiverStartsOnlyWhenEnabled() {
        // With the boot preference unset, a completed boot starts nothing.
        RKBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        // commit() writes synchronously, so the receiver's next read sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_boot", true).commit()
        RKBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(RKStartActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun guidePagesThroughThreeImagesAndStartCloses() {
        val guide = Robolectric.buildActivity(RKViewPager::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.vp_guide)
        // Three pages, so the last one has index 2.
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 2
        assertEquals(2, pager.currentItem)
        // The start button, pressed on the last page, must close the guide.
        guide.findViewById<Button>(R.id.btn_start).performClick()
        assertTrue(guide.isFinishing)
    }

    @Test
    fun repeatClickWithinOneSecondIsRefused() {
        val screen = Robolectric.buildActivity(BaseScreen::class.java).setup().get()
        // The first call records the click and passes; a call straight after falls within the
        // default interval and is refused; an interval of 0 lets it through.
        assertFalse(screen.isRepeatClick())
        assertTrue(screen.isRepeatClick())
        assertFalse(screen.isRepeatClick(0))
    }

    @Test
    fun errMsgOfABodyShowsInSnackbar() {
        val screen = Robolectric.buildActivity(BaseScreen::class.java).setup().get()
        // The error body is JSON, and only its errMsg text is expected on screen.
        screen.showErrMsg("""{"errCode":1,"errMsg":"Wrong password"}""")
        val deadline = System.currentTimeMillis() + 5000
        var shown: TextView? = null
        // The snackbar appears asynchronously, so the loop idles the main looper and searches the
        // view tree every 20 ms for up to 5 s.
        while (shown == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = find(screen.window.decorView) { it is TextView && it.text.toString() == "Wrong password" } as TextView?
            Thread.sleep(20)
        }
        assertEquals("Wrong password", shown?.text.toString())
    }

    /**
     * Depth-first search that checks a parent before its children and returns the first view that
     * matches.
     */
    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }
}
