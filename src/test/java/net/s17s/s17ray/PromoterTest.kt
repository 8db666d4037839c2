/*
 * Tests the promoter screens against a stub server: binding an invitation code, verifying a phone
 * by SMS code, the promoter center's figures, reaching the center after a simulated restart, and
 * withdrawing commission. Each test signs in a fresh account first. It then builds a screen with
 * Robolectric, types and presses through the Activity extension helpers, and waits for the
 * server's answer to show. Screens read figures from the session's user info, so the order is
 * always: change the server's data, call refreshUserInfo, then open the screen. earnCommission
 * sets up the state that the restart and withdraw tests share.
 */
package net.s17s.s17ray

import android.app.Activity
import android.content.ComponentName
import android.os.Binder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.data.SessionManager
import net.s17s.s17ray.service.ACoreService
import net.s17s.s17ray.view.main.RKMainActivity
import net.s17s.s17ray.view.main.RKStartActivity
import net.s17s.s17ray.view.promoter.RKPromoterApplyForVerificationActivity
import net.s17s.s17ray.view.promoter.RKPromoterBindCodeActivity
import net.s17s.s17ray.view.promoter.RKPromoterCenterActivity
import net.s17s.s17ray.view.promoter.RKPromoterQRCodeActivity
import net.s17s.s17ray.view.promoter.RKPromoterWithdrawActivity
import net.s17s.s17ray.view.promoter.RKPromoterWithdrawCenterActivity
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
import org.robolectric.shadows.ShadowToast
import stub.server.Account
import stub.server.StubServer
import stub.server.creditCommission
import stub.server.promoters

@RunWith(RobolectricTestRunner::class)
class PromoterTest {

    private lateinit var server: StubServer
    /**
     * The signed-in account on the stub server; tests set its fields directly and read back what
     * the screens changed.
     */
    private lateinit var me: Account
    private val session get() = RKApplication.sessionManager!!

    @Before
    fun signIn() {
        server = startStubServer()
        me = signIn(server, "pat@gmail.com")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun bindAnInvitationCode() {
        val friend = server.accounts.create("ann@gmail.com", "secret1", "")
        // Refreshes the user info before the screen opens, so the session matches the server.
        refreshUserInfo()
        val screen = Robolectric.buildActivity(RKPromoterBindCodeActivity::class.java).setup().get()
        screen.type(R.id.promoter_bc_edit_code, me.inviteCode)
        screen.press(R.id.promoter_btn_verify)
        // The account's own code is refused with a message from the app, while an unknown code
        // gets the server's message and leaves the screen open.
        assertTrue(waitFor { screen.shows(screen.getString(R.string.promoter_unable_to_bind_own_invitation)) })

        screen.type(R.id.promoter_bc_edit_code, "nobody")
        screen.press(R.id.promoter_btn_verify)
        assertTrue(waitFor { screen.shows("No account has this invitation code") })
        assertFalse(screen.isFinishing)

        // The lower-cased code still binds: the server stores the code in its original case, while
        // the session keeps the code as it was typed.
        screen.type(R.id.promoter_bc_edit_code, friend.inviteCode.lowercase())
        screen.press(R.id.promoter_btn_verify)
        assertTrue(waitFor { screen.isFinishing })
        assertEquals(friend.inviteCode, me.invitedBy)
        assertEquals(friend.inviteCode.lowercase(), session.userInfo.bindCode)
    }

    @Test
    fun verifyThePhoneWithTheIssuedCode() {
        val screen = Robolectric.buildActivity(RKPromoterApplyForVerificationActivity::class.java).setup().get()
        screen.type(R.id.promoter_afv_edit_tel, "13800001111")
        screen.press(R.id.promoter_afv_get_code)
        // The countdown runs on the main thread once the code is sent.
        assertTrue(waitFor { screen.findViewById<Button>(R.id.promoter_afv_get_code).text.endsWith(" s") })

        screen.type(R.id.promoter_afv_edit_code, "000000")
        screen.press(R.id.promoter_btn_verify)
        assertTrue(waitFor { screen.shows("Wrong or expired code") })
        Thread.sleep(1000)

        // Reads the last SMS code sent to the number with the 86 prefix added; the stored tel
        // keeps that prefix as well.
        screen.type(R.id.promoter_afv_edit_code, server.accounts.lastCode("sms:8613800001111")!!)
        screen.press(R.id.promoter_btn_verify)
        assertTrue(waitFor { screen.findViewById<View>(R.id.promoter_afv_bg_registered).visibility == View.VISIBLE })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.promoter_afv_bg_unregister).visibility)
        assertEquals("8613800001111", me.tel)
        assertTrue(session.userInfo.isTelBound)
    }

    @Test
    fun centerShowsTheAccountsFigures() {
        // Created with this account's invite code, so it is counted as one invited user.
        server.accounts.create("ann@gmail.com", "secret1", me.inviteCode).emailVerified = true
        // A payment of 100 shows up below as a commission of ¥30.00.
        server.creditCommission(server.accounts.find("ann@gmail.com")!!, 100.0)
        refreshUserInfo()
        val center = Robolectric.buildActivity(RKPromoterCenterActivity::class.java).setup().get()
        assertTrue(waitFor { center.shows("ann@gmail.com") })
        assertEquals("1", center.text(R.id.promoter_center_user_count))
        assertEquals("LV.1", center.text(R.id.promoter_center_level))
        // The commission line ends with "  >", while the balance line below it has no suffix.
        assertEquals("¥30.00  >", center.text(R.id.promoter_center_commission))
        assertEquals("¥30.00", center.text(R.id.promoter_center_commission_lave))

        center.press(R.id.promoter_center_invite)
        val invite = shadowOf(center).nextStartedActivity
        assertEquals(RKPromoterQRCodeActivity::class.java.name, invite.component!!.className)
        // The invite screen receives the code in lower case.
        assertEquals(me.inviteCode.lowercase(), invite.getStringExtra("promoter_code"))
    }

    @Test
    fun aVerifiedPromoterFindsTheCenterAfterARestart() {
        earnCommission()
        // a restart: a new session from storage, the start screen and the main screen it opens
        val app = RuntimeEnvironment.getApplication()
        // Replacing the session makes it load again from what was stored.
        RKApplication.sessionManager = SessionManager(app)
        // Binding ACoreService returns a plain Binder, so the start and main screens can bind to
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ACoreService::class.java), Binder())
        AppPrefs.isGuidePending = false  // not the app's first start
        val start = Robolectric.buildActivity(RKStartActivity::class.java).setup().get()
        // The main screen is built from the intent the start screen launched.
        val main = Robolectric.buildActivity(RKMainActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        val rows = main.findViewById<ViewGroup>(R.id.drawer_item_container)
        assertTrue(waitFor { main.shows(main.getString(R.string.drawer_promoter), rows) })
        // The click goes to the parent of the matched TextView, which is the drawer row itself.
        find(rows) { it is TextView && it.text.startsWith(main.getString(R.string.drawer_promoter)) }!!.let { it.parent as View }.performClick()
        val center = Robolectric.buildActivity(RKPromoterCenterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("¥30.00", center.text(R.id.promoter_center_commission_lave))
        assertTrue(waitFor { center.text(R.id.promoter_center_user_count) == "1" })
        // Cancels the session's scheduler so it does not keep running after the test.
        session.scheduler.cancel()
    }

    @Test
    fun withdrawRequestAppearsInTheRecords() {
        earnCommission()
        val form = Robolectric.buildActivity(RKPromoterWithdrawActivity::class.java).setup().get()
        // 12.5 taken from a balance of 30 leaves ¥17.50, as the withdraw center shows below.
        form.fill("12.5")
        form.press(R.id.promoter_wd_btn_verify)
        assertTrue(waitFor { form.findViewById<View>(R.id.promoter_withdraw_success).visibility == View.VISIBLE })

        val center = Robolectric.buildActivity(RKPromoterWithdrawCenterActivity::class.java).setup().get()
        assertTrue(waitFor { center.shows("alice@alipay.com", center.findViewById(R.id.promoter_wdc_body)) })
        assertEquals("¥17.50", center.text(R.id.promoter_wdc_commission_lave))
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.promoter_wdc_more).visibility)
    }

    @Test
    fun malformedOrTooLargeAmountIsRefused() {
        earnCommission()
        val form = Robolectric.buildActivity(RKPromoterWithdrawActivity::class.java).setup().get()
        // Two decimal points are refused with a message on the form; 99 is more than the balance
        // of 30 and is refused by a toast; the server records no withdraw after either.
        form.fill("1.2.3")
        form.press(R.id.promoter_wd_btn_verify)
        assertTrue(waitFor { form.shows("金额输入有误") })

        form.fill("99")
        form.press(R.id.promoter_wd_btn_verify)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "The amount is more than the balance" })
        assertTrue(server.promoters.of(me).withdraws.isEmpty())
    }

    /** A verified promoter whose invited user paid 100: 30 to withdraw. */
    private fun earnCommission() {
        // Setting tel directly gives the promoter a bound phone without going through the SMS
        // flow.
        me.tel = "8613800001111"
        server.creditCommission(server.accounts.create("ann@gmail.com", "secret1", me.inviteCode), 100.0)
        refreshUserInfo()
    }

    private fun refreshUserInfo() {
        // Set from the callback whatever it reports, so the wait ends once the refresh finishes,
        // whether or not it succeeded.
        var done = false
        ApiClient.refreshUserInfo { _, _ -> done = true }
        assertTrue(waitFor { done })
    }

    private fun Activity.fill(amount: String) {
        type(R.id.promoter_wd_price, amount)
        type(R.id.promoter_wd_edit_alipay_account, "alice@alipay.com")
        type(R.id.promoter_wd_edit_alipay_tel, "13900002222")
        type(R.id.promoter_wd_edit_alipay_name, "Alice")
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.press(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Accepts a substring and searches from the decor view unless another root is given.
     */
    private fun Activity.shows(text: String, root: View = window.decorView): Boolean = find(root) { it is TextView && it.text.contains(text) } != null

    /**
     * Searches depth first, including the root, and returns the first view the predicate accepts,
     * or null when none does.
     */
    private fun find(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), match)?.let { return it }
        return null
    }
}
