/*
 * Draws a ring of tickCount radial ticks in which a lit trail runs clockwise from the top with the
 * newest tick brightest, or shows every tick lit at once. start clears the trail and kicks off a
 * Handler loop. Each onDraw advances the head while running, asks for another redraw 25 ms later,
 * and paints each tick with an alpha taken from its place in the trail. setFullyVisible stops the
 * run and empties or fills the trail, and onMeasure sizes the ring to the view.
 */
package net.s17s.s17ray.view.animation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import net.s17s.s17ray.utils.ThreadUtils

class RKMainScaleAnimation(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {
    private var innerRadius = 0
    private var running = false
    private var fullyVisible = false
    private var outerRadius = 100
    private var tickLength = 80
    private var tickCount = 50
    private var sweepAngle = 360.0
    private var headIndex = -1
    private var activeTicks: MutableList<Int> = ArrayList()
    private val tickColor = Color.parseColor("#2196f3")
    private val baseAlpha = 50

    private val paint = Paint().apply {
        strokeWidth = 3f
        color = tickColor
        isAntiAlias = true
        alpha = baseAlpha
    }
    /**
     * 360 degrees spread over 50 ticks puts each tick 7.2 degrees from the last.
     */
    private var angleStep = sweepAngle / tickCount
    private val exponent = 2
    private val curveBase = 5
    private val maxAlpha = 255.0
    private val alphaRange = maxAlpha - baseAlpha
    private val minFactor = curveBase.toDouble().pow(exponent)
    private val maxFactor = curveBase.toDouble().pow((exponent + 1).toDouble())

    // Maps a tick's position in the trail to an alpha on an exponential curve
    private fun computeAlpha(index: Int, size: Int): Int {
        // minFactor and maxFactor are 25 and 125. Index 0 gives 5^2 = 25, which normalizes to 0
        // and yields alpha 50. The newest of 50 entries, index 49, gives about 121, which
        // normalizes to 0.96 and yields 196 + 50 = 246.
        val ratio = index * 1.0f / (size * 1.0f)
        val mappedValue = curveBase.toDouble().pow((exponent + ratio).toDouble())
        val normalized = (mappedValue - minFactor) / (maxFactor - minFactor)
        return (normalized * alphaRange).toInt() + baseAlpha
    }

    /**
     * AT_MOST takes the larger of the spec size and the default, EXACTLY takes the spec size, and
     * UNSPECIFIED keeps the default.
     */
    private fun measureDimension(defaultSize: Int, measureSpec: Int): Int {
        val specSize = MeasureSpec.getSize(measureSpec)
        val specMode = MeasureSpec.getMode(measureSpec)
        var result = defaultSize

        when(specMode) {
            MeasureSpec.AT_MOST -> {
                result = specSize.coerceAtLeast(defaultSize)
            }
            MeasureSpec.EXACTLY -> {
                result = specSize
            }
            MeasureSpec.UNSPECIFIED -> {
                // Nothing to do
            }
        }

        return result
    }

    /**
     * Stops the trail but leaves the redraw loop alone. With false, the trail empties and
     * headIndex resets, so the next start lights tick 0 first; with true, every tick joins the
     * trail. Calling handleMessage directly invalidates at once on the caller's thread.
     */
    fun setFullyVisible(fullyVisible: Boolean = false) {
        running = false
        this.fullyVisible = fullyVisible
        activeTicks = ArrayList()

        if (!this.fullyVisible) {
            headIndex = -1
        } else {
            for (i in 0 until tickCount) {
                activeTicks.add(i)
            }
        }
        redrawHandler.handleMessage(Message())
    }

    fun start() {
        // A second start while running is ignored. Clearing the trail but keeping headIndex makes
        // a restart continue from the last head.
        if (running) {
            return
        }
        running = true
        activeTicks = ArrayList()
        redrawHandler.sendEmptyMessage(1)
    }

    @SuppressLint("HandlerLeak")
    private val redrawHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (running) {
            // headIndex counts 0 through tickCount and wraps. The list holds at most tickCount
            // entries, oldest first, so a tick's position in the list is its age and sets its
            // alpha. The trail changes here on the UI thread, which also reads it below.
            ThreadUtils.runOnMain {
                if (headIndex == tickCount) {
                    headIndex = -1
                }
                headIndex++
                activeTicks.add(headIndex)
                if (activeTicks.size > tickCount && running) {
                    activeTicks.removeAt(0)
                }

            }
        }
        // This is posted on every draw, whether running or not, so once drawn the view keeps
        // redrawing about every 25 ms.
        redrawHandler.postDelayed({ redrawHandler.sendEmptyMessage(1) }, 25L)
        val centerX = width / 2
        val centerY = height / 2
        for (i in 0 until tickCount) {
            val cosRadian = cos(Math.toRadians(angleStep * i)).toFloat()
            val sinRadian = sin(Math.toRadians(angleStep * i)).toFloat()
            if (activeTicks.contains(i)) {
                // Setting the color also sets alpha from that color, which is opaque here. Ticks
                // outside the trail and all ticks in fully visible mode therefore draw opaque,
                // while trail ticks get their age-based alpha just below.
                paint.color = tickColor
                if (!fullyVisible) {
                    for (j in 0 until activeTicks.size) {
                        if (activeTicks.size > 0 && i == activeTicks[j]) {
                            paint.alpha = computeAlpha(j, activeTicks.size)
                            break
                        }
                    }
                }
            } else {
                paint.color = Color.parseColor("#d0e9fa")
            }
            // Angle 0 points up and grows clockwise, because x adds the sine and y subtracts the
            // cosine.
            val startX = centerX + innerRadius * sinRadian
            val startY = centerY - innerRadius * cosRadian
            val stopX = centerX + outerRadius * sinRadian
            val stopY = centerY - outerRadius * cosRadian
            canvas.drawLine(startX, startY, stopX, stopY, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The spec with the larger size wins; the raw specs carry their modes in the high bits.
        val size = if (MeasureSpec.getSize(widthMeasureSpec) >= MeasureSpec.getSize(heightMeasureSpec)) widthMeasureSpec else heightMeasureSpec
        val side = measureDimension(size, size)
        // A 400-pixel side gives outerRadius 180, tickLength 20 and innerRadius 160, so each tick
        // spans the outer tenth of the radius.
        outerRadius = ((side / 2) * 0.9).toInt()
        tickLength = ((side / 2) * 0.1).toInt()
        innerRadius = outerRadius - tickLength
        setMeasuredDimension(side, side)
    }

}
