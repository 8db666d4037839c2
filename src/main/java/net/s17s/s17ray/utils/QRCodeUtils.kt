/*
 * Builds a QR bitmap in layers on one canvas. The optional background is scaled to the full size,
 * then the code's modules are drawn over it, then the optional logo is drawn in the center.
 * errorLevel must be an exact ErrorCorrectionLevel name, because valueOf throws for anything else.
 * Empty content or a size of zero or less returns null without encoding.
 */
package net.s17s.s17ray.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** QR code images, encoded by ZXing. */
object QRCodeUtils {

    /**
     * A width x height QR code of the content. errorLevel is L, M, Q or H; margin is the quiet zone
     * in modules. The logo, if any, is drawn in the middle at logoScale of the width; a background,
     * if any, shows through the light modules. Null when the content cannot be encoded.
     */
    fun createQRCode(content: String, width: Int, height: Int, charset: String, errorLevel: String, margin: String,
                     colorDark: Int, colorLight: Int, logo: Bitmap?, logoScale: Float, background: Bitmap?): Bitmap? {
        if (content.isEmpty() || width <= 0 || height <= 0) return null
        // The ZXing hints pass the charset, the error correction level and the margin to the
        // encoder.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to charset,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.valueOf(errorLevel),
            EncodeHintType.MARGIN to margin
        )
        val matrix = try {
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        } catch (e: WriterException) {
            return null
        }
        // With a background, the light modules become transparent so the background shows through
        // them.
        val light = if (background != null) Color.TRANSPARENT else colorLight
        // Index i maps to x = i % width and y = i / width; with width 200, index 450 is the module
        // at x 50, y 2.
        val pixels = IntArray(width * height) { if (matrix.get(it % width, it / width)) colorDark else light }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A null source rectangle draws the whole background scaled into the full width x height,
        // whatever its own size.
        if (background != null) canvas.drawBitmap(background, null, Rect(0, 0, width, height), null)
        val code = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        canvas.drawBitmap(code, 0f, 0f, null)
        if (logo != null && logoScale > 0) {
            // The logo is a square sized from the width: width 300 and logoScale 0.2 give 60 px,
            // so left = 120 and top = (height - 60) / 2.
            val size = (width * logoScale).toInt()
            val left = (width - size) / 2
            val top = (height - size) / 2
            canvas.drawBitmap(logo, null, Rect(left, top, left + size, top + size), null)
        }
        return bitmap
    }
}
