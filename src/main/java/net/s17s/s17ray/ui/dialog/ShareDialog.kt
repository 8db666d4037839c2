/*
 * Shows a popup for sharing or saving an invite picture, and builds that picture. Both actions
 * first store the bitmap in the device's media store, then either send it through a chooser or
 * report the result in a toast. When the storage permission has to be requested, the tap only
 * starts the request. The activity must then call shareImage or saveImage after the grant, so it
 * has to keep this dialog until then.
 */
package net.s17s.s17ray.ui.dialog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast
import net.s17s.s17ray.R

/**
 * Bottom sheet offering to share or save the invite picture. Writing the picture needs the
 * storage permission before Android 10; when it is missing the permission is requested with
 * 27002 (share) or 27003 (save), and the activity calls shareImage/saveImage once it is granted.
 */
class ShareDialog(private val activity: Activity, private val bitmap: Bitmap, private val shareText: String, private val code: String) :
    PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_share_dialog, null)
        contentView = view
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
        view.findViewById<View>(R.id.share_dialog_share).setOnClickListener {
            // The popup closes first in every case, including when only the permission gets
            // requested.
            dismiss()
            if (hasStoragePermission(27002)) shareImage()
        }
        view.findViewById<View>(R.id.share_dialog_save).setOnClickListener {
            dismiss()
            if (hasStoragePermission(27003)) saveImage()
        }
        view.findViewById<View>(R.id.share_dialog_cancel).setOnClickListener { dismiss() }
    }

    /** True when the picture can be written now; otherwise asks for the permission with the request code. */
    private fun hasStoragePermission(requestCode: Int): Boolean {
        // From Android 10 on, adding to the media store needs no storage permission, so the action
        // runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true
        // The request code tells the activity's permission result which action to resume; false
        // means nothing has been stored yet.
        activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
        return false
    }

    /** Puts the picture in the device's gallery; null when that fails. */
    private fun storeImage(): Uri? = try {
        // The picture is titled invite_ plus the code and described with the share text.
        // insertImage returns the new item's URI as a string or null, and null stays null here.
        MediaStore.Images.Media.insertImage(activity.contentResolver, bitmap, "invite_$code", shareText)?.let { Uri.parse(it) }
    } catch (e: Exception) {
        null
    }

    fun shareImage() {
        val uri = storeImage()
        // Storing runs on the calling thread and only the chooser or toast is posted to the UI
        // thread, so this may be called from a background thread.
        activity.runOnUiThread {
            if (uri == null) {
                Toast.makeText(activity, R.string.share_image_failed, Toast.LENGTH_SHORT).show()
                return@runOnUiThread
            }
            val send = Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, shareText)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_dialog_share)))
        }
    }

    fun saveImage() {
        val uri = storeImage()
        activity.runOnUiThread {
            Toast.makeText(activity, if (uri == null) R.string.share_image_failed else R.string.share_image_saved, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /** The picture to share: the QR code (if there is one) on a white card with the app's name under it. */
        fun createShareBitmap(qr: Bitmap?, res: Resources): Bitmap {
            val pad = (24 * res.displayMetrics.density).toInt()
            val textSize = 18 * res.displayMetrics.density
            // The QR code's width sets a square area whose height is taken to equal the width.
            // Without a QR code, a blank 240 dp square is left.
            val size = qr?.width ?: (240 * res.displayMetrics.density).toInt()
            // At density 2 with no QR code, pad is 48 and size is 480, so the card is 576 by 624.
            // That leaves one pad on the left, right and top, and two pads of room below the
            // square.
            val out = Bitmap.createBitmap(size + 2 * pad, size + 3 * pad, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            canvas.drawColor(Color.WHITE)
            if (qr != null) canvas.drawBitmap(qr, pad.toFloat(), pad.toFloat(), null)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.BLACK
            paint.textSize = textSize
            paint.textAlign = Paint.Align.CENTER
            // The name is centered across the card, with its baseline at the middle of the bottom
            // band plus half the text size: 480 + 48 + (96 + 36) / 2 gives 594 in the example
            // above.
            canvas.drawText(res.getString(R.string.app_name), out.width / 2f, size + pad + (2 * pad + textSize) / 2, paint)
            return out
        }
    }
}
