/*
 * Test application that grants the phone-state permission and ends the app threads and event
 * listeners left by earlier tests before the real start-up runs, so each test begins in a quiet
 * process.
 */
package net.s17s.s17ray

import android.Manifest
import net.s17s.s17ray.utils.EventTracker
import org.robolectric.Shadows.shadowOf

/**
 * The app as the tests run it (robolectric.properties): on a device that granted push's phone-state
 * permission, so the push registration at start asks for nothing and no permission screen starts.
 */
class PushGrantedApplication : RKApplication() {
    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        endEarlierTestsWork()
        super.onCreate()
    }

    /**
     * The screens of earlier tests outlive them: what they still run in the background (a trial's connect,
     * the news loop, answers on their way) ends before this app starts, and their event listeners go.
     */
    private fun endEarlierTestsWork() {
        waitFor {
            // On each poll, every other thread with app code on its stack is interrupted again,
            // until none is left. After 10 s waitFor returns false; that result is ignored here,
            // so start-up goes on anyway.
            Thread.getAllStackTraces().filter { (thread, frames) ->
                thread != Thread.currentThread() && frames.any { it.className.startsWith("net.s17s.s17ray.") }
            }.keys.onEach { it.interrupt() }.isEmpty()
        }
        EventTracker.clear()
    }
}
