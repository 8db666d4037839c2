/*
 * Shows the user's invite screen. onCreate binds the views, shows a loading indicator and calls
 * ApiClient.fetchShareInfo. The callback copies the code, count and card values into fields, with
 * any missing number becoming -1, and builds the share URL and text. Only when every value is
 * present and non-negative does it queue initViews. Any other outcome shows an error and finishes
 * after one second. initViews draws the QR code for shareUrl, builds the ShareDialog from it and
 * wires the buttons, so the share button has no listener until then. Permission results resume the
 * dialog's waiting share or save action on a background thread.
 */
package net.s17s.s17ray.view.secondary

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.analytics.Analytics
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.ui.dialog.ShareDialog
import net.s17s.s17ray.utils.AlertDialogHelper
import net.s17s.s17ray.utils.DensityUtils
import net.s17s.s17ray.utils.QRCodeUtils
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase
import java.util.Locale

class RKShareActivity : RKActivityBase() {
    /**
     * Pixel size of the square QR bitmap, set from 300 dp in initViews and 0 before that.
     */
    private var qrcodeSize: Int = 0

    private var shareUrl = ""
    private var shareText = ""
    /**
     * Starts from the session's user info and is replaced by the server's "code". It may be null,
     * so every use falls back to an empty string.
     */
    private var inviteCode: String? = RKApplication.sessionManager?.userInfo?.inviteCode
    /**
     * These counters become -1 when the response lacks them, and initViews runs only if all of
     * them are 0 or more.
     */
    private var hours: Int = 0
    private var cardNum: Int = 0
    private var cardUnit: Int = 0
    private var signupCount: Int = 0
    private var signupEveryday: Int = 0
    private var maxEveryday: Int = 0

    private var qrcodeImage: ImageView? = null
    private var helpView: TextView? = null
    private var achievementButton: Button? = null
    private var rewardRulesButton: Button? = null

    /**
     * Stays null until initViews builds it, so the permission callback reaches it with safe calls.
     */
    private var sharePopup: ShareDialog? = null

    /**
     * Margin and error level go to QRCodeUtils.createQRCode as strings, and logoRatio goes with
     * the launcher icon bitmap.
     */
    private val qrMargin = "1"
    private val qrErrorLevel = "H"
    private val logoRatio = 0.3f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_share)
        achievementButton = findViewById<Button>(R.id.share_btn_my_achievement)
        rewardRulesButton = findViewById<Button>(R.id.share_btn_reward_rules)
        mParentView = findViewById<RelativeLayout>(R.id.share_bg)
        qrcodeImage = findViewById<ImageView>(R.id.promoter_qrcode_img)
        helpView = findViewById<TextView>(R.id.share_help)
        Analytics.trackShareOpen()
        // Every status path of the callback begins with cancelLoading, so the indicator never
        // stays up.
        showLoading()
        ApiClient.fetchShareInfo(this) { statusCode, responseText ->
            cancelLoading()
            if (statusCode == 200) {
                val responseJson = ThreadUtils.parseJsonObject(responseText)
                val newInviteCode = responseJson?.optString("code")
                val countJson = responseJson?.optJSONObject("count")
                // When the "count" object is absent, the safe call yields null and the later "?:
                // -1" also gives -1. For example, a response without "card" leaves hours, cardNum
                // and cardUnit at -1.
                val newSignupCount = countJson?.optInt("signup", -1)
                val newSignupEveryday = countJson?.optInt("signup_everyday", -1)
                val newMaxEveryday = countJson?.optInt("max_everyday", -1)
                val cardJson = responseJson?.optJSONObject("card")
                val newCardUnit = cardJson?.optInt("unit", -1)
                val newCardNum = cardJson?.optInt("num", -1)
                val newHours = cardJson?.optInt("hours", -1)
                val newShareText = responseJson?.optString("message")

                inviteCode = newInviteCode
                signupCount = newSignupCount ?: -1
                signupEveryday = newSignupEveryday ?: -1
                hours = newHours ?: -1
                cardNum = newCardNum ?: -1
                cardUnit = newCardUnit ?: -1
                maxEveryday = newMaxEveryday ?: -1
                shareUrl = "http://" + ApiUrls.getShareHost() +
                        "/quickq/app/sisdk/index.html?vcode=" + (inviteCode ?: "") + "&p=android" +
                        "&v=" + ApiClient.versionCode
                shareText = newShareText + "\n" + shareUrl
                // Fields are already assigned before this check, but a failing response never
                // reaches initViews.
                if (countJson == null || cardJson == null || signupCount < 0 || signupEveryday < 0
                    || hours < 0 || cardNum < 0 || cardUnit < 0 || maxEveryday < 0) {
                    showSnackbarRes(R.string.err_default)
                    // The one-second delay keeps the snackbar visible before the screen closes.
                    handler.postDelayed({ finish() }, 1000)
                    return@fetchShareInfo
                }
                // initViews is queued on the handler instead of being called inside the callback.
                handler.post{ initViews() }
            } else if (statusCode != 0) {
                showErrMsg(responseText)
                handler.postDelayed({ finish() }, 1000)
            } else {
                showSnackbarRes(R.string.err_default)
                handler.postDelayed({ finish() }, 1000)
            }
        }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.share_btn).setOnClickListener {
            Analytics.trackShareClick()
            sharePopup?.showAtLocation(findViewById<RelativeLayout>(R.id.share_bg),
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
        findViewById<ImageView>(R.id.promoter_qrcode_back).setOnClickListener { finish() }
        helpView?.setOnClickListener {
            Navigator.openWebPage(this@RKShareActivity, ApiUrls.getRulesUrl(), true)
        }
        // The code is uppercased with the device locale, so "ab12" shows as "AB12".
        findViewById<TextView>(R.id.promoter_txt_code).text =
            (inviteCode ?: "").uppercase(Locale.getDefault())

        qrcodeSize = DensityUtils.dpToPx(this, 300f)
        // The launcher icon is decoded on each call and embedded in the QR code. The same bitmap
        // feeds both the dialog and the on-screen image.
        val qrCodeBitmap = QRCodeUtils.createQRCode(
            shareUrl,
            qrcodeSize, qrcodeSize, "UTF-8", qrErrorLevel, qrMargin, Color.BLACK, Color.WHITE,
            BitmapFactory.decodeResource(resources, R.drawable.ic_rk_launcher_round), logoRatio, null
        )
        // The dialog receives a bitmap composed from the QR code, the share text and the invite
        // code.
        sharePopup = ShareDialog(this, ShareDialog.createShareBitmap(qrCodeBitmap, resources),
            shareText, inviteCode ?: "")
        achievementButton?.setOnClickListener {
            Navigator.openMyAchievement(this@RKShareActivity)
        }
        rewardRulesButton?.setOnClickListener {
            Navigator.openWebPage(this@RKShareActivity, ApiUrls.getRulesUrl(), true)
        }
        qrcodeImage?.setImageBitmap(qrCodeBitmap)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. An empty result counts as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Resume the share dialog's action that was waiting for this permission
            ThreadUtils.runInBackground {
                // Request code 27002 resumes shareImage and 27003 resumes saveImage. Other codes
                // are ignored.
                when(requestCode) {
                    27002 -> sharePopup?.shareImage()
                    27003 -> sharePopup?.saveImage()
                }
            }
        } else {
            // On denial it shows a dialog explaining the save permission, with cancel and settings
            // buttons.
            AlertDialogHelper(this)
                .showDialog(R.string.share_save_permission,
                R.string.cancel, R.string.dialog_setting_permission)
        }
    }
}
