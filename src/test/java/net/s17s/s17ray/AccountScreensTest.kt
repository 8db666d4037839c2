package net.s17s.s17ray

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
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
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.view.secondary.RKShareActivity
import net.s17s.s17ray.view.secondary.RKShareDesktopClientActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.server.Account
import stub.server.StubServer
import stub.server.accountScreens
import stub.server.confirmPayment
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountScreensTest {

    private lateinit var server: StubServer
    private lateinit var me: Account
    private val session get() = RKApplication.sessionManager!!

    @Before
    fun signIn() {
        server = StubServer().start()
        ApiUrls.setDomain("127.0.0.1:" + server.port)
        me = server.accounts.create("pat@gmail.com", "secret1", "")
        session.token = server.accounts.newToken(me)
        session.accountId = me.uid
        session.isLoggedIn = true
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun shareScreenShowsTheInviteCodeAndLink() {
        val share = Robolectric.buildActivity(RKShareActivity::class.java).setup().get()
        val code = share.findViewById<TextView>(R.id.promoter_txt_code)
        waitFor { code.text.isNotEmpty() }
        assertEquals(me.inviteCode, code.text.toString())
        val qr = (share.findViewById<ImageView>(R.id.promoter_qrcode_img).drawable as BitmapDrawable).bitmap
        assertEquals("http://127.0.0.1:${server.port}/quickq/app/sisdk/index.html?vcode=${me.inviteCode}&p=android&v=${ApiClient.versionCode}", decode(qr))
    }

    @Test
    fun desktopClientLinkIsCopied() {
        val screen = Robolectric.buildActivity(RKShareDesktopClientActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.layout_share_desktop_client_copy).performClick()
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://127.0.0.1:${server.port}/desktop", clip.getItemAt(0).text.toString())
    }

    private fun decode(qr: Bitmap): String {
        val pixels = IntArray(qr.width * qr.height)
        qr.getPixels(pixels, 0, qr.width, 0, 0, qr.width, qr.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
    }

    private fun android.app.Activity.shows(text: String) = shows(window.decorView, text)

    private fun shows(v: View, text: String): Boolean =
        (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) })

    /** Runs the main looper (API answers come from worker threads) until [done] or 10 s. */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
