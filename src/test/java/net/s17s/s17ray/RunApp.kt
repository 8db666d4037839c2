/*
 * Runs the app end to end inside Robolectric to show the screen a user would reach. It follows the
 * chain of activities the start screen hands on to, then draws the last one with native graphics
 * at a fixed 360x640 dp size and writes it out as a PNG.
 */
package net.s17s.s17ray

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import net.s17s.s17ray.view.main.RKStartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the API server's stand-in and the app as the launcher does and saves a screenshot of the screen it ends on
 * (README: `-Dtest=RunApp`, file from -Dscreenshot, default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {

    @Test
    fun start() {
        // the API server's stand-in, on a free port of this machine, where the app's setting points
        val server = startStubServer()
        var activity: Activity = Robolectric.buildActivity(RKStartActivity::class.java).setup().get()
        // A screen that finishes during setup has started the next one. The loop builds that next
        // screen from the intent it was started with, and stops at the first screen that stays
        // open or starts nothing.
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            val screen = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(screen, next).setup().get()
        }
        // Runs layout and any server answers still queued on the main looper before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // The size comes from the configured qualifiers: 360x640 dp at xhdpi gives a 720x1280
        // pixel bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot") ?: "target/screenshot.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} shown; screenshot saved to ${file.absolutePath}")
        server.stop()
    }
}
