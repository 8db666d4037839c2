package net.s17s.s17ray

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import net.s17s.s17ray.receiver.RKBootReceiver
import net.s17s.s17ray.view.base.RKActivityBase
import net.s17s.s17ray.view.component.RKViewPager
import net.s17s.s17ray.view.main.RKLoginActivity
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    class BaseScreen : RKActivityBase()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startScreenHandsOnAndFinishes() {
        val start = Robolectric.buildActivity(RKStartActivity::class.java).setup().get()
        assertTrue(start.isFinishing)
        assertEquals(RKLoginActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
    }

    @Test
    fun bootReceiverStartsOnlyWhenEnabled() {
        RKBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_boot", true).commit()
        RKBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(RKStartActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun guidePagesThroughThreeImagesAndStartCloses() {
        val guide = Robolectric.buildActivity(RKViewPager::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.vp_guide)
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 2
        assertEquals(2, pager.currentItem)
        guide.findViewById<Button>(R.id.btn_start).performClick()
        assertTrue(guide.isFinishing)
    }

    @Test
    fun repeatClickWithinOneSecondIsRefused() {
        val screen = Robolectric.buildActivity(BaseScreen::class.java).setup().get()
        assertFalse(screen.dc())
        assertTrue(screen.dc())
        assertFalse(screen.dc(0))
    }

    @Test
    fun errMsgOfABodyShowsInSnackbar() {
        val screen = Robolectric.buildActivity(BaseScreen::class.java).setup().get()
        screen.showErrMsg("""{"errCode":1,"errMsg":"Wrong password"}""")
        val deadline = System.currentTimeMillis() + 5000
        var shown: TextView? = null
        while (shown == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = find(screen.window.decorView) { it is TextView && it.text.toString() == "Wrong password" } as TextView?
            Thread.sleep(20)
        }
        assertEquals("Wrong password", shown?.text.toString())
    }

    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }
}
