/*
 * Helpers shared by the test classes for waiting on asynchronous results, starting the stub API
 * server and setting up a signed-in session on it.
 */
package net.s17s.s17ray

import android.os.Looper
import net.s17s.s17ray.config.ApiUrls
import org.robolectric.Shadows.shadowOf
import stub.server.Account
import stub.server.StubServer
import java.time.Duration

/** Runs the main looper until [done] holds, for the server's answers that come on other threads; false after 10 s. */
fun waitFor(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10000
    while (!done()) {
        if (System.currentTimeMillis() > deadline) return false
        // Advances the main looper's clock by 20 ms and runs what became due, then sleeps so other
        // threads can post their answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    return true
}

/** The API server's stand-in on a free port, with the app's server setting pointed at it. */
fun startStubServer(): StubServer = StubServer().start().also { ApiUrls.setDomain("127.0.0.1:" + it.port) }

/** A new account of [email], signed in as a sign-in leaves the session. */
fun signIn(server: StubServer, email: String): Account = server.accounts.create(email, "secret1", "").also {
    val session = RKApplication.sessionManager!!
    // Token, account id and logged-in flag are all set, so the session looks like one left by a
    // real sign-in.
    session.token = server.accounts.newToken(it)
    session.accountId = it.uid
    session.isLoggedIn = true
}
