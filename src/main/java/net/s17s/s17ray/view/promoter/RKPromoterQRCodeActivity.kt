/*
 * Shows the signed-in user's invite QR code and promoter code, and lets the user share it.
 * onCreate encodes a fixed invite URL into a square QR bitmap with a logo in its centre and
 * displays it. It also hands a framed copy, the URL and the code to a ShareDialog, which the share
 * button opens. When a permission request returns with its first result granted, the dialog's
 * share or save runs in the background according to the request code; otherwise an explanation
 * dialog is shown.
 */
package net.s17s.s17ray.view.promoter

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
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.ui.dialog.ShareDialog
import net.s17s.s17ray.utils.AlertDialogHelper
import net.s17s.s17ray.utils.DensityUtils
import net.s17s.s17ray.utils.QRCodeUtils
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.base.RKActivityBase

class RKPromoterQRCodeActivity : RKActivityBase() {

    /**
     * Built once when the activity object is constructed, before onCreate; with no session or no
     * invite code the vcode parameter is left empty.
     */
    private val qrContent = "http://" + ApiUrls.getShareHost() + "/quickq/app/sisdk/index.html?vcode=" + (RKApplication.sessionManager?.userInfo?.inviteCode ?: "") + "&p=android&v=" + ApiClient.versionCode
    private val qrMargin = "1"
    private var qrImageView: ImageView? = null
    private var qrSize: Int = 0
    /**
     * H is the QR level with the most error correction, which leaves room for the logo drawn over
     * the middle at 0.3 of the code's size.
     */
    private val qrErrorLevel = "H"
    private val qrLogoScale = 0.3f
    private var shareDialog: ShareDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rk_promoter_qrcode_panel)
        this.findViewById<ImageView>(R.id.promoter_qrcode_back).setOnClickListener{ v ->
            this@RKPromoterQRCodeActivity.finish()
        }
        this.qrImageView = this.findViewById(R.id.promoter_qrcode_img)
        // Taken from the launching intent's extras and upper-cased, or empty when absent; the same
        // value goes to the share dialog.
        val code = this.intent?.extras?.getString("promoter_code")?.toUpperCase() ?: ""
        this.findViewById<TextView>(R.id.promoter_txt_code).text = code
        this.qrSize = DensityUtils.dpToPx(this, 300f)
        val logo = BitmapFactory.decodeResource(this.resources, R.drawable.btn_app)
        // The !! throws if the generator returns null, so onCreate fails rather than showing no
        // code.
        val bitmap = QRCodeUtils.createQRCode(qrContent, qrSize, qrSize, "UTF-8", qrErrorLevel, qrMargin, Color.BLACK, Color.WHITE, logo, qrLogoScale, null)!!
        val shareBitmap = ShareDialog.createShareBitmap(bitmap, this.resources)
        this.qrImageView?.setImageBitmap(bitmap)
        this.shareDialog = ShareDialog(this, shareBitmap, qrContent, code)
        this.findViewById<Button>(R.id.promoter_share_btn).setOnClickListener { v ->
            Analytics.trackShareClick()
            this.shareDialog?.showAtLocation(this.findViewById<RelativeLayout>(R.id.promoter_share_bg), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and an empty array counts as refused.
        val ok = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (ok) {
            // Request code 27002 shares and 27003 saves; any other granted code does nothing.
            ThreadUtils.runInBackground {
                when (requestCode) {
                    27002 -> {
                        this.shareDialog?.shareImage()
                    }
                    27003 -> {
                        this.shareDialog?.saveImage()
                    }
                }
            }
        } else {
            AlertDialogHelper(this).showDialog(R.string.txt_permission_fail, R.string.i_ok, R.string.txt_permission_title)
        }
    }


}
