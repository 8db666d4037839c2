/*
 * Draws a spinning loading indicator: a semi-transparent backdrop, a white disc, centred text and
 * a gradient arc that circles the disc. Each onDraw call advances startAngle and sweepAngle and
 * then schedules the next frame, so the animation keeps running while the view is drawn. Setters
 * only store values, which take effect on the next frame.
 */
package net.s17s.s17ray.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class RKLoadingView(context: Context) : View(context) {

    /**
     * Upper limit for sweepAngle while the arc grows. In the slow band it shrinks to no less than
     * 5.
     */
    private val maxSweep = 65f
    private var startAngle = 270f
    private var sweepAngle = 65f

    private var radius = 150f
    private var colors = intArrayOf(Color.parseColor("#5EA7FF"), Color.WHITE, Color.WHITE )
    private var strokeWidth = 20f
    private var text = "loading"
    private var textColor: Int = Color.parseColor("#5EA7FF")
    private var textSize: Float = 32f

    init {
        setBackgroundColor(Color.parseColor("#80000000"))

    }

    fun setColors(colors: IntArray) {
        this.colors = colors
    }

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun setWidth(strokeWidth: Float) {
        this.strokeWidth = strokeWidth
    }

    fun setTextSize(textSize: Float) {
        this.textSize = textSize
    }

    fun setTextColor(textColor: Int) {
        this.textColor = textColor
    }

    fun setText(text: String) {
        this.text = text
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Angles past 360 reset only on the following frame, so one frame can draw at up to 368,
        // which is the same as 8.
        if (startAngle >= 360) {
            startAngle = 0f
        }

        // Between 225 and 270 degrees the arc slows down and shrinks, elsewhere it speeds up and grows back
        if (startAngle >= 225.toDouble() && startAngle <= 270.toDouble()) {
            startAngle += 1f
            if (sweepAngle > 5) {
                sweepAngle -= 1f
            } else {
                // Once the sweep is at its floor, the start moves 2 per frame and leaves the slow
                // band sooner.
                startAngle += 1f
            }
        } else {
            startAngle += 9f
            // Grows 5 per frame, so a sweep of 5 takes 12 frames to reach 65.
            sweepAngle = if (sweepAngle < maxSweep) (sweepAngle + 5) else sweepAngle
        }
        // The angles still advance when canvas is null.
        canvas ?: return
        // Queues the next frame about 1 ms later, which drives the loop.
        postInvalidateDelayed(1)
        val layer = canvas.save()
        val rectF = RectF(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
        // The arc's two ends set the gradient's direction. Multiplying by 3.14/180 turns degrees
        // into radians.
        val startX = rectF.centerX() + radius * cos((startAngle * 3.14f) / 180)
        val startY = rectF.centerY() + radius * sin((startAngle * 3.14f) / 180)

        val endX = rectF.centerX() + radius * cos(((startAngle + sweepAngle) * 3.14f) / 180)
        val endY = rectF.centerY() + radius * sin(((startAngle + sweepAngle) * 3.14f) / 180)

        // LinearGradient needs colors to be the same length as the three positions.
        val linearGradient = LinearGradient(startX, startY, endX, endY, colors, floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.MIRROR)

        val arcPaint = Paint().also {
            it.shader = linearGradient
            it.strokeWidth = strokeWidth
            it.isAntiAlias = true
            it.style = Paint.Style.STROKE
            it.strokeCap = Paint.Cap.ROUND
        }

        val bitmapPaint = Paint().also {
            it.isAntiAlias = true
            it.color = Color.WHITE
        }

        val textPaint = Paint().also {
            it.textSize = textSize
            it.color = textColor
        }
        val textBounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        val fontMetricsInt = textPaint.fontMetricsInt
        val originPointForText = rectF.centerX() - textBounds.width() / 2
        // Extending the radius by strokeWidth keeps the stroke inside the disc.
        canvas.drawCircle(rectF.centerX(), rectF.centerY(), radius + strokeWidth, bitmapPaint)
        // Baseline is centerY minus (top+bottom)/2. With top -30 and bottom 8, it is centerY+11.
        canvas.drawText(text, originPointForText.toFloat(), rectF.centerY() - (fontMetricsInt.top + fontMetricsInt.bottom) / 2, textPaint)
        // A negative sweep puts the head at startAngle and trails the arc behind it as it moves
        // clockwise.
        canvas.drawArc(rectF, startAngle, -sweepAngle, false, arcPaint)
        canvas.restoreToCount(layer)
    }

}
