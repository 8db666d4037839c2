/*
 * Robolectric tests that drive the account screens against a local stub server with a signed-in
 * account. They cover the share code and QR link, the desktop-client link, coupon lists and
 * exchange, mail binding, web pages and payment-app links, pay results, the expiry tip and the
 * action sheet. Each test starts its own server and signs in first, then stops the server
 * afterwards. Screens are built with Robolectric, and the test waits for their answers before
 * asserting. Helpers walk view trees for a text or a view, decode a QR bitmap with ZXing, and hand
 * a pay result to the payment entry screen.
 */
package net.s17s.s17ray

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Binder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.tencent.mm.opensdk.modelpay.PayResp
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.service.ACoreService
import net.s17s.s17ray.view.main.RKMainActivity
import net.s17s.s17ray.view.secondary.RKBindMailActivity
import net.s17s.s17ray.view.secondary.RKCouponActivity
import net.s17s.s17ray.view.secondary.RKFeedbackActivity
import net.s17s.s17ray.view.secondary.RKShareActivity
import net.s17s.s17ray.view.secondary.RKShareDesktopClientActivity
import net.s17s.s17ray.view.secondary.RKTips
import net.s17s.s17ray.view.secondary.RKWebActivity
import net.s17s.s17ray.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.server.Account
import stub.server.AccountScreens
import stub.server.StubServer
import stub.server.accountScreens
import stub.server.confirmPayment
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountScreensTest {

    /**
     * A new server for every test, so no coupon, order or code leaks from one test into the next.
     */
    private lateinit var server: StubServer
    private lateinit var me: Account
    /**
     * This reads the application's session manager on every use, so it sees whatever the screens
     * stored; the !! fails the test at once if there is none.
     */
    private val session get() = RKApplication.sessionManager!!

    @Before
    fun signIn() {
        server = startStubServer()
        // This is the server's own account record: later assertions read its fields, such as
        // emailVerified, after requests change them.
        me = signIn(server, "pat@gmail.com")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun shareScreenShowsTheInviteCodeAndLink() {
        val share = Robolectric.buildActivity(RKShareActivity::class.java).setup().get()
        val code = share.findViewById<TextView>(R.id.promoter_txt_code)
        // The code is filled in only once the share info answer arrives, so the test waits for any
        // text before it compares.
        assertTrue(waitFor { code.text.isNotEmpty() })
        assertEquals(me.inviteCode, code.text.toString())
        val qr = (share.findViewById<ImageView>(R.id.promoter_qrcode_img).drawable as BitmapDrawable).bitmap
        // Decoding the QR image checks the whole link it encodes: the stub server's port, the
        // invite code, the platform and the app's version code.
        assertEquals("http://127.0.0.1:${server.port}/quickq/app/sisdk/index.html?vcode=${me.inviteCode}&p=android&v=${ApiClient.versionCode}", decode(qr))
    }

    @Test
    fun desktopClientLinkIsCopied() {
        val screen = Robolectric.buildActivity(RKShareDesktopClientActivity::class.java).setup().get()
        // The copy button puts the link on the system clipboard, and the test reads back the first
        // clip item.
        screen.findViewById<Button>(R.id.layout_share_desktop_client_copy).performClick()
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://127.0.0.1:${server.port}/desktop", clip.getItemAt(0).text.toString())
    }

    @Test
    fun couponsListActiveAndUsedAndATimeCardExtendsTheAccount() {
        // The first coupon is kept so that its used flag can be checked after the exchange; the
        // second is created with the other flag and is expected on the other list.
        val card = server.accountScreens.addCoupon(me, true, 1, 1, 1, 0.0, 0, 30)
        server.accountScreens.addCoupon(me, false, 0, 0, 0, 80.0, 0, -1)
        // The type extra picks which list the screen loads; the screen fills coupon_sv with one
        // row per coupon once the server answers.
        val active = Robolectric.buildActivity(RKCouponActivity::class.java, Intent().putExtra("type", 28001)).setup().get()
        val rows = active.findViewById<LinearLayout>(R.id.coupon_sv)
        assertTrue(waitFor { rows.childCount == 1 })
        assertEquals(active.getString(R.string.coupon_ui_card), rows.getChildAt(0).findViewById<TextView>(R.id.conpon_title).text.toString())
        val used = Robolectric.buildActivity(RKCouponActivity::class.java, Intent().putExtra("type", 28002)).setup().get()
        val usedRows = used.findViewById<LinearLayout>(R.id.coupon_sv)
        assertTrue(waitFor { usedRows.childCount == 1 })
        assertEquals(used.getString(R.string.coupon_ui_roll_0), usedRows.getChildAt(0).findViewById<TextView>(R.id.conpon_title).text.toString())

        // Pressing use sends the exchange; on success the screen drops the row and the session
        // takes the account's new expiry.
        rows.getChildAt(0).findViewById<View>(R.id.conpon_use).performClick()
        assertTrue(waitFor { session.expireTime > 0 && rows.childCount == 0 })
        assertTrue(card.used)
        assertEquals(server.accountScreens.of(me).expireAt.toInt(), session.expireTime)
        // Worked check: the card adds one day, so the expiry should be now plus 24 × 3600 = 86400
        // s; the 60 s margin covers the time the test itself takes.
        assertTrue(Math.abs(session.expireTime - (System.currentTimeMillis() / 1000 + 24 * 3600)) < 60)
    }

    @Test
    fun answersLackingAFieldShowTheFailureOnCouponsAndShare() {
        server.accountScreens.addCoupon(me, true, 1, 1, 1, 0.0, 0, 30)
        // These routes replace the stub server's handlers for this test only: the exchange fails
        // with 503, and share info answers with a body the share screen cannot use.
        server.route("POST", "/coupons/exchange") { StubServer.Reply(503, "{\"errMsg\":\"Busy\"}") }
        server.route("GET", "/share/info") { StubServer.Reply(200, "{\"code\":\"ABC123\",\"message\":\"Join me\"}") }
        val coupons = Robolectric.buildActivity(RKCouponActivity::class.java, Intent().putExtra("type", 28001)).setup().get()
        val rows = coupons.findViewById<LinearLayout>(R.id.coupon_sv)
        assertTrue(waitFor { rows.childCount == 1 })
        rows.getChildAt(0).findViewById<View>(R.id.conpon_use).performClick()
        // A failed exchange shows the generic request-failure text on the coupon screen.
        assertTrue(waitFor { coupons.shows(coupons.getString(R.string.requestfailure)) })

        val share = Robolectric.buildActivity(RKShareActivity::class.java).setup().get()
        // The share screen gives up on that answer and finishes, leaving the default error text
        // shown.
        assertTrue(waitFor { share.isFinishing })
        assertTrue(share.shows(share.getString(R.string.err_default)))
    }

    @Test
    fun bindMailRefusesAWrongCodeAndTakesTheRightOne() {
        // The account is refreshed first, so the bind screen opens with the account's address
        // already in the field.
        refreshAccount()
        val bind = Robolectric.buildActivity(RKBindMailActivity::class.java).setup().get()
        assertEquals(me.email, bind.findViewById<EditText>(R.id.bind_input_email).text.toString())
        bind.findViewById<Button>(R.id.button_bind_getCode).performClick()
        // The code request is matched by the key the server files it under for this address; the
        // loop waits until the server has issued one.
        assertTrue(waitFor { server.accounts.lastCode("email:0:${me.email}") != null })
        val code = server.accounts.lastCode("email:0:${me.email}")!!

        // The wrong code is whichever of two fixed codes differs from the real one, so the first
        // attempt always fails.
        bind.findViewById<EditText>(R.id.bind_input_code).setText(if (code == "123456") "654321" else "123456")
        bind.findViewById<Button>(R.id.button_bind_do).performClick()
        assertTrue(waitFor { bind.shows(bind.getString(R.string.binding_failure_tips)) })
        assertFalse(me.emailVerified)
        assertFalse(bind.isFinishing)

        bind.findViewById<EditText>(R.id.bind_input_code).setText(code)
        bind.findViewById<Button>(R.id.button_bind_do).performClick()
        assertTrue(waitFor { bind.isFinishing })
        assertTrue(me.emailVerified)
        // A successful bind sets the session's email state to 2, finishes the screen and starts
        // the main screen.
        assertEquals(2, session.emailState)
        assertEquals(RKMainActivity::class.java.name, shadowOf(bind).nextStartedActivity.component!!.className)
    }

    @Test
    fun helpPageAndItsAppLinkLoadFromTheServer() {
        val web = Robolectric.buildActivity(RKWebActivity::class.java, Intent().putExtra("type", 21003)).setup().get()
        val view = web.findViewById<WebView>(R.id.layout_new_pay_web)
        assertEquals(web.getString(R.string.user_link_help), web.findViewById<TextView>(R.id.title_name).text.toString())
        // The help type loads ApiUrls.helpUrl() directly into the web view.
        assertEquals(ApiUrls.helpUrl(), shadowOf(view).lastLoadedUrl)
        // a link into the app's pages is fetched with the session and shown
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, ApiUrls.webPrefix() + "web/share-rules")
        // The app page arrives as data rather than as a URL, so the test looks in
        // lastLoadDataWithBaseURL for text from the stub page.
        assertTrue(waitFor { shadowOf(view).lastLoadDataWithBaseURL?.data?.contains("Invite rewards") == true })
    }

    @Test
    fun paymentAppLinksInAPageStartTheAppWithoutASelector() {
        val web = Robolectric.buildActivity(RKWebActivity::class.java, Intent().putExtra("type", 21003)).setup().get()
        val view = web.findViewById<WebView>(R.id.layout_new_pay_web)
        // The same payment-app link appears in three forms: the bare scheme, a web link carrying
        // it as an escaped query, and an intent link whose scheme sits in its fragment.
        val app = "alipays://platformapi/startApp?appId=20000067"
        val wrapped = "https://ds.alipay.com/?scheme=alipays%3A%2F%2Fplatformapi%2FstartApp%3FappId%3D20000067"
        val intentLink = "intent://platformapi/startApp?appId=20000067#Intent;scheme=alipays;SEL;action=android.intent.action.VIEW;end"
        // The intent link must start the bare scheme URI, while the other two start with their own
        // text as data.
        for ((link, data) in listOf(app to app, wrapped to wrapped, intentLink to app)) {
            shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, link)
            val started = shadowOf(web).nextStartedActivity
            assertEquals(data, started?.dataString)
            // No started intent may keep a selector, so the SEL part of the intent link does not
            // carry over.
            assertNull(started.selector)
        }
    }

    @Test
    fun payResultSuccessThanksAndRefreshesCancelDoesNothingFailureOffersFeedback() {
        val app = RuntimeEnvironment.getApplication()
        // The core service is registered with the shadow application, so the main screen's
        // bindService gets a binder as it would on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ACoreService::class.java), Binder())
        val main = Robolectric.buildActivity(RKMainActivity::class.java).setup().get()
        val order = server.accountScreens.newOrder(me, AccountScreens.plans[0], null)
        // The order is confirmed on the server first, so a success result later has a new expiry
        // to load.
        assertTrue(server.confirmPayment(order.id))

        // An errCode of -2 is a user cancel in the pay SDK: neither the thanks dialog nor the
        // failure dialog appears.
        payResult(-2)
        assertNull(dialogShowing(main.getString(R.string.you_get_diamond)) ?: dialogShowing(main.getString(R.string.purchase_fail)))

        // The expected expiry is taken from the server before the success result; the session must
        // reach it after the refresh that success triggers.
        val expected = server.accountScreens.of(me).expireAt.toInt()
        payResult(0)
        assertTrue(dialogShowing(main.getString(R.string.thanks_donation)) != null)
        assertTrue(waitFor { session.expireTime == expected })

        payResult(-1, "declined")
        val failed = dialogShowing("declined")!!
        // This drains every activity started so far, so the next nextStartedActivity is the one
        // the failure button starts.
        while (shadowOf(main).nextStartedActivity != null) Unit
        // The failure dialog's button with the purchase_fail text leads to the feedback screen.
        findView(failed.window!!.decorView) { it is Button && it.text.toString() == main.getString(R.string.purchase_fail) }!!.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(RKFeedbackActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun vipExpiryTipShowsTheAccountsDate() {
        // The account is extended on the server, then refreshed, so the session holds the expiry
        // that the tip shows.
        server.accountScreens.extend(me, 1, 3)
        refreshAccount()
        val tips = Robolectric.buildActivity(RKTips::class.java, Intent().putExtra("type", 21011)).setup().get()
        // The expiry is in seconds; the test formats it with the same pattern in the default time
        // zone and expects that string somewhere in the tip.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(server.accountScreens.of(me).expireAt * 1000))
        assertTrue(findView(tips.window.decorView) { it is TextView && it.text.contains(date) } != null)
    }

    @Test
    fun anActionSheetChoiceComesBackToTheScreenThatOpenedIt() {
        val caller = Robolectric.buildActivity(RKShareDesktopClientActivity::class.java).setup().get()
        Navigator.openActionSheet(caller, 26002)
        // openActionSheet starts the sheet for a result with the given request code, and the sheet
        // is then built from that exact intent.
        val started = shadowOf(caller).nextStartedActivityForResult
        assertEquals(26002, started.requestCode)
        val tips = Robolectric.buildActivity(RKTips::class.java, started.intent).setup().get()
        val row = findView(tips.window.decorView) { it is TextView && it.text.startsWith(tips.getString(R.string.app_proxy_select_all)) }!!
        (row.parent as View).performClick()
        // Choosing the row sets result code 10010 on the sheet and finishes it.
        assertEquals(10010, shadowOf(tips).resultCode)
        assertTrue(tips.isFinishing)
    }

    private fun refreshAccount() {
        var done = false
        // The callback only flips done, and the wait keeps the test from reading the session
        // before the answer is stored.
        ApiClient.refreshUserInfo { _, _ -> done = true }
        assertTrue(waitFor { done })
    }

    /** Delivers a WeChat Pay result as WeChat would, to a new pay result screen, which then closes. */
    private fun payResult(errCode: Int, errStr: String? = null) {
        val pay = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // onResp is called directly with a PayResp, in place of the SDK's delivery.
        pay.onResp(PayResp().apply { this.errCode = errCode; this.errStr = errStr })
        assertTrue(pay.isFinishing)
    }

    /**
     * The isShowing check skips dialogs that were shown and then dismissed, which the shadow still
     * lists.
     */
    private fun dialogShowing(text: String): android.app.Dialog? =
        ShadowDialog.getShownDialogs().find { it.isShowing && shows(it.window!!.decorView, text) }

    /**
     * A depth-first search that returns the first matching view, checking a parent before its
     * children.
     */
    private fun findView(v: View, match: (View) -> Boolean): View? {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun decode(qr: Bitmap): String {
        // The bitmap's ARGB pixels are read row by row, with the stride equal to the width.
        val pixels = IntArray(qr.width * qr.height)
        qr.getPixels(pixels, 0, qr.width, 0, 0, qr.width, qr.height)
        // ZXing binarizes the pixels and decodes them; decode throws if it finds no QR code, which
        // fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
    }

    /**
     * This checks the activity's whole window, dialogs excluded.
     */
    private fun android.app.Activity.shows(text: String) = shows(window.decorView, text)

    /**
     * True if v, or any view beneath it, is a TextView whose text equals the given text exactly.
     */
    private fun shows(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) })

    /** Runs the main looper (API answers come from worker threads) until [done] or 10 s. */}
