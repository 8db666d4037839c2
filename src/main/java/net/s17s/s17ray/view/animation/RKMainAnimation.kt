/*
 * Draws a filled disc that grows from a point given by setLocation, one ringSpacing per frame,
 * until its radius reaches about the view's diagonal, and on the next run shrinks back to nothing.
 * Each onDraw reads the view size, applies any pending clear and moves step in the current
 * direction. It then sizes the disc through updateBounds, draws it, and either schedules the next
 * frame or stops and flips direction; setState starts or pauses a run.
 */
package net.s17s.s17ray.view.animation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.pow
import kotlin.math.sqrt

class RKMainAnimation(
    context: Context,
    attrs: AttributeSet
) :
    View(context, attrs) {
    private var width = 0
    private var height = 0
    private var cachedWidth = 0
    private var cachedHeight = 0
    private var step = 0
    private var running = false
    private var maxSteps = 0
    private var clearMode = 0
    private var drawn = false
    private val ringSpacing = 100
    private var strokeWidth = 100
    private var ringColor = Color.rgb(0x46, 0x51, 0x68)
    private val fillColor = Color.rgb(0x22, 0x35, 0x5C)
    private val startOffset = 10
    private var direction = DIRECTION_GROWING
    private val frameDelay = 1
    private var location = intArrayOf(0, 0)
    private val bounds = RectF()
    private val paint = Paint()

    /**
     * Builds a square whose side is height minus ringSpacing, where height holds the disc size set
     * in onDraw rather than the view's height. The offsets cancel, so the center sits at
     * location[0] horizontally and 92 pixels above location[1].
     */
    fun updateBounds() {
        paint.color = ringColor
        paint.strokeWidth = strokeWidth.toFloat()
        val horizontalCenter = cachedWidth / 2
        val offsetX = location[0] - horizontalCenter
        val verticalCenter = cachedHeight / 2
        val offsetY = verticalCenter - location[1] + 92
        bounds.left = (horizontalCenter - (height - ringSpacing) / 2 + offsetX).toFloat()
        bounds.right =
            (horizontalCenter + (height - ringSpacing) / 2 + offsetX).toFloat()
        bounds.top = (ringSpacing / 2 + (cachedHeight - height) / 2 - offsetY).toFloat()
        bounds.bottom =
            (height - ringSpacing / 2 + (cachedHeight - height) / 2 - offsetY).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawn = true
        width = getWidth()
        height = getHeight()
        cachedWidth = width
        cachedHeight = height
        // Number of ring steps needed to cover the view's diagonal
        maxSteps = sqrt(
            cachedWidth.toDouble().pow(2.0)
                    + height.toDouble().pow(2.0)
        ).toInt() / ringSpacing * 2 + 1
        // A 1080 by 1920 view has a diagonal of about 2202, so maxSteps is 22 * 2 + 1 = 45 and the
        // last disc is about 4410 pixels across. A pending MODE_CLEANED restarts step at zero,
        // while MODE_FILLED jumps it to maxSteps.
        if (clearMode == MODE_CLEANED) {
            canvas.drawColor(Color.TRANSPARENT)
            step = 0
        } else if (clearMode == MODE_FILLED) {
            canvas.drawColor(fillColor)
            step = maxSteps
        }
        clearMode = 0
        // Step moves before drawing, so a growing run first draws step 1, and a shrinking run that
        // starts from maxSteps + 1 first draws maxSteps.
        if (direction == DIRECTION_SHRINKING && running) {
            step--
        }
        if (direction == DIRECTION_GROWING && running) {
            step++
        }
        if (running) {
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            // With startOffset 10, step 3 gives 310, and updateBounds turns that into a 210-pixel
            // disc.
            width = startOffset + step * ringSpacing
            height = width
            strokeWidth = ringSpacing
            ringColor = fillColor
            updateBounds()
            canvas.drawArc(bounds, -90.0f, 360.0f, false, paint)
        }
        if (running) {
            // Growing stops once step passes maxSteps and leaves direction set to shrink for the
            // next setState(true). Reaching zero instead resets direction to grow and requests a
            // cleared frame.
            if (step > maxSteps) {
                running = false
                direction = DIRECTION_SHRINKING
            } else if (step <= 0) {
                running = false
                direction = DIRECTION_GROWING
                clearMode = MODE_CLEANED
                invalidate()
            } else {
                postInvalidateDelayed(frameDelay.toLong())
            }
        }
    }

    fun setLocation(location: IntArray) {
        this.location = location
    }

    /**
     * Posts a redraw only if onDraw has run since the previous call. Because drawn is cleared,
     * repeated calls before the next draw post only once.
     */
    fun setState(running: Boolean) {
        this.running = running
        if (drawn) {
            postInvalidate()
        }
        drawn = false
    }

    companion object {
        private const val DIRECTION_SHRINKING = 0
        private const val DIRECTION_GROWING = 1
        private const val MODE_FILLED = 2
        private const val MODE_CLEANED = 1
    }

}
