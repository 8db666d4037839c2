/*
 * Robolectric tests for the login screen in each mode the type extra selects: sign-in,
 * registration with an invite code, emailed-code verification, password reset, input checks, the
 * device-limit dialog and the button's look. Every test gets a fresh stub server and creates its
 * accounts there. Fields are filled through type(), the main button is pressed through press(),
 * and results are read from the application's session manager and the server's account records.
 */
package net.s17s.s17ray

import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.utils.LoadingHelper
import net.s17s.s17ray.view.main.RKLoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.Device
import stub.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private lateinit var server: StubServer
    private val session get() = RKApplication.sessionManager!!

    @Before
    fun startServer() {
        server = startStubServer()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun signInWithRightAndWrongPassword() {
        server.accounts.create("ann@gmail.com", "secret1", "")
        val login = open(22001)
        login.type(R.id.editText_2x_login_input_mail, "ann@gmail.com")
        login.type(R.id.editText_2x_login_input_password, "wrong12")
        login.press(R.id.button_2x_login_do)
        assertTrue(waitFor { login.shows("Wrong email or password") })
        assertFalse(session.isLoggedIn)

        login.type(R.id.editText_2x_login_input_password, "secret1")
        login.press(R.id.button_2x_login_do)
        assertTrue(waitFor { session.isLoggedIn })
        // The session holds the account's id and a token that the server maps back to that same
        // account.
        assertEquals("100000", session.accountId)
        assertEquals(server.accounts.find("ann@gmail.com"), server.accounts.byToken(session.token))
    }

    @Test
    fun registerWithTheIssuedCodeThenSignIn() {
        val inviter = server.accounts.create("ann@gmail.com", "secret1", "")
        val register = open(22004)
        register.type(R.id.editText_2x_login_input_mail, "bob@gmail.com")
        register.type(R.id.editText_2x_login_input_password, "secret2")
        // The promo field carries the inviter's code, and the server records it on the new
        // account.
        register.type(R.id.layout_2x_login_promo_code, inviter.inviteCode)
        register.press(R.id.button_2x_login_do)
        assertTrue(waitFor { session.isLoggedIn })
        val bob = server.accounts.find("bob@gmail.com")!!
        assertEquals(inviter.inviteCode, bob.invitedBy)

        // The emailed-code screen fills in the registered address and checks the code it is sent.
        val verify = open(22005)
        assertEquals("bob@gmail.com", verify.findViewById<EditText>(R.id.editText_2x_login_input_mail).text.toString())
        verify.press(R.id.button_2x_login_getCode)
        assertTrue(waitFor { verify.codeSent })
        // In this mode the password field takes the emailed code, and the server's last issued
        // code for the address is typed in.
        verify.type(R.id.editText_2x_login_input_password, server.accounts.lastCode("email:2:bob@gmail.com")!!)
        verify.press(R.id.button_2x_login_do)
        assertTrue(waitFor { verify.isFinishing })
        assertTrue(bob.emailVerified)

        // Clearing the flag signs out locally, so the same account can sign in again with its
        // password.
        session.isLoggedIn = false
        signIn(open(22001), "bob@gmail.com", "secret2")
    }

    @Test
    fun resetThePasswordByCodeThenSignInWithTheNewOne() {
        server.accounts.create("cat@gmail.com", "oldpass1", "")
        val login = open(22003)
        login.type(R.id.editText_2x_login_input_mail, "cat@gmail.com")
        login.press(R.id.button_2x_login_getCode)
        assertTrue(waitFor { login.codeSent })
        login.type(R.id.editText_2x_login_input_password, server.accounts.lastCode("email:1:cat@gmail.com")!!)
        // The first press checks the code and moves the screen to the new-password step.
        login.press(R.id.button_2x_login_do)
        // The same two fields now take the new password twice.
        login.type(R.id.editText_2x_login_input_mail, "newpass1")
        login.type(R.id.editText_2x_login_input_password, "newpass1")
        login.press(R.id.button_2x_login_do)
        // After the reset the screen switches itself back to sign-in mode, 22001, and shows the
        // success text.
        assertTrue(waitFor { login.loginType == 22001 })
        assertTrue(login.shows(login.getString(R.string.login_reset_success)))
        assertEquals("newpass1", server.accounts.find("cat@gmail.com")!!.password)

        signIn(login, "cat@gmail.com", "newpass1")
    }

    @Test
    fun malformedEmailIsRefusedBeforeAnyRequest() {
        val login = open(22001)
        login.type(R.id.editText_2x_login_input_mail, "ann.gmail.com")
        login.type(R.id.editText_2x_login_input_password, "secret1")
        login.press(R.id.button_2x_login_do)
        // A request would first lay the loading overlay over the screen.
        assertFalse(login.isLoadingShowing())
        // The check happens on the screen itself, and the input-error text appears without any
        // server call.
        assertTrue(waitFor { login.shows(login.getString(R.string.login_error_input)) })
    }

    @Test
    fun deviceLimitOffersTheDevicesToUnbind() {
        val dan = server.accounts.create("dan@gmail.com", "secret1", "")
        // With three devices already bound, sign-in stops at a dialog listing them, one row per
        // device.
        repeat(3) { dan.devices.add(Device("pc$it", "PC $it", "Surface $it", "win32")) }
        val login = open(22001)
        login.type(R.id.editText_2x_login_input_mail, "dan@gmail.com")
        login.type(R.id.editText_2x_login_input_password, "secret1")
        login.press(R.id.button_2x_login_do)
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(3, dialog.findViewById<LinearLayout>(R.id.layout).childCount)
        assertFalse(session.isLoggedIn)

        // The first device is preselected: confirming unbinds it and signs in again.
        dialog.findViewById<View>(R.id.confirm).performClick()
        assertTrue(waitFor { session.isLoggedIn })
        // Worked result: pc0 is removed, pc1 and pc2 stay in order, and this device's id is
        // appended last.
        assertEquals(listOf("pc1", "pc2", ApiClient.deviceId), dan.devices.map { it.id })
    }

    @Test
    fun validEmailTypedLastGivesTheLoginButtonItsActiveLook() {
        val login = open(22001)
        val button = login.findViewById<Button>(R.id.button_2x_login_do)
        // An address without a dot after the @ does not count as valid, so the button keeps its
        // plain background.
        login.type(R.id.editText_2x_login_input_mail, "eve@gmail")
        login.type(R.id.editText_2x_login_input_password, "secret1")
        assertFalse(button.background is StateListDrawable)
        // The button takes its StateListDrawable look only when the address typed last is valid.
        login.type(R.id.editText_2x_login_input_mail, "eve@gmail.com")
        assertTrue(button.background is StateListDrawable)
    }

    private fun signIn(login: RKLoginActivity, email: String, password: String) {
        login.type(R.id.editText_2x_login_input_mail, email)
        login.type(R.id.editText_2x_login_input_password, password)
        login.press(R.id.button_2x_login_do)
        assertTrue(waitFor { session.isLoggedIn })
    }

    private fun open(type: Int): RKLoginActivity =
        Robolectric.buildActivity(RKLoginActivity::class.java, Intent().putExtra("type", type)).setup().get()

    private fun RKLoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The main button takes a press only a second after the last one (and after the screen opened). */
    private fun RKLoginActivity.press(id: Int) {
        // 1050 ms is just over that second, so every press of the main button is taken.
        if (id == R.id.button_2x_login_do) Thread.sleep(1050)
        findViewById<Button>(id).performClick()
    }

    /**
     * This searches the whole window for a TextView with exactly this text.
     */
    private fun RKLoginActivity.shows(text: String) = find(window.decorView) { it is TextView && it.text.toString() == text }

    /**
     * True if v or any view beneath it matches, checking a parent before its children.
     */
    private fun find(v: View, match: (View) -> Boolean): Boolean =
        match(v) || (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it), match) })

    /** Runs the main looper (API answers come from worker threads) until [done] or 10 s. */}
