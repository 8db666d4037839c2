package net.s17s.s17ray

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [done] holds, for the server's answers that come on other threads; false after 10 s. */
fun waitFor(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    return true
}
