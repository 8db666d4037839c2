/*
 * Paints three translucent white wave bands over the lower part of the view, each a copy of one
 * curved outline shifted right by another third of the width, so overlapping areas look denser.
 * onLayout stores the size and mid-height that the path getter reads; before layout these are
 * zero.
 */
package net.s17s.s17ray.view.animation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class RKMainBezierAnimation(
    context: Context,
    attrs: AttributeSet
) :
    View(context, attrs) {
    private var measuredWidth = 0f
    private var measuredHeight = 0f
    private var centerY = 0
    private lateinit var paint: Paint
    private var viewWidth = 0
    private var phaseOffset = 0f
    private val amplitude = 100

    init {
        initPaint()
    }

    /**
     * Even indices bend the curve down by amplitude and odd ones bend it up. Kotlin's % keeps the
     * sign, so -3 and -1 count as odd.
     */
    private fun waveControlY(index: Int): Int {
        return if (index % 2 == 0) centerY + amplitude else centerY - amplitude
    }

    private fun initPaint() {
        paint = Paint()
        paint.color = Color.WHITE
        paint.alpha = 120
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
    }

    /**
     * Builds a new Path on each read: five half-width curves from x = -1.5 * viewWidth to
     * viewWidth + phaseOffset, then lines to the bottom corners, then closed. With width 1000, the
     * first curve ends at -1000 + phaseOffset and its control point is at -1250 + phaseOffset.
     */
    private val path: Path
        get() {
            val halfWidth = viewWidth / 2
            val path = Path()
            path.moveTo(-halfWidth * 3f, centerY.toFloat())
            for (i in -3..1) {
                val stepX = (i * halfWidth).toFloat()
                val controlX = stepX + halfWidth / 2 + phaseOffset
                val controlY = waveControlY(i).toFloat()
                val targetX = stepX + halfWidth + phaseOffset
                path.quadTo(controlX, controlY, targetX, centerY.toFloat())
            }
            path.lineTo(measuredWidth, measuredHeight)
            path.lineTo(0f, measuredHeight)
            path.close()
            return path
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // phaseOffset must be set before each read of path, because the getter uses it.
        phaseOffset = 0f
        canvas.drawPath(path, paint)
        phaseOffset = viewWidth * 0.33f
        canvas.drawPath(path, paint)
        phaseOffset = viewWidth * 0.67f
        canvas.drawPath(path, paint)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        measuredWidth = getMeasuredWidth().toFloat()
        measuredHeight = getMeasuredHeight().toFloat()
        viewWidth = width
        centerY = height / 2
    }

}
