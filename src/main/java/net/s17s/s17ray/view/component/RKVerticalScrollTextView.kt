package net.s17s.s17ray.view.component

import android.content.Context
import android.graphics.Camera
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher

class RKVerticalScrollTextView @JvmOverloads constructor(private val mContext: Context,
                                                         attrs: AttributeSet? = null) : TextSwitcher(mContext, attrs), ViewSwitcher.ViewFactory {

    /**
     * The TextSwitcher holds two TextViews; these animations move the outgoing one away while the
     * incoming one slides into place.
     */
    private val inAnimation: ScrollAnimation
    private val outAnimation: ScrollAnimation

    private var textSizeValue = 14f

    /**
     * Returns the text size in scaled pixels (sp).
     *
     * @return text size in scaled pixels
     */
    /**
     * Sets the text size in scaled pixels (sp).
     *
     * @param textSize text size in scaled pixels
     */
    var textSize: Float
        get() = textSizeValue
        set(textSize) {
            // Applies the size to the existing children and stores it for views made later; the
            // cast holds because makeView is the only factory.
            for (i in 0 until childCount) {
                val child = this.getChildAt(i) as TextView
                child.textSize = textSize
            }
            this.textSizeValue = textSize
        }

    private var textColorValue = Color.parseColor("#2196f3")

    /**
     * Returns the text color as integer value.
     *
     * @return text color as integer value
     */
    /**
     * Sets the text color.
     *
     * @param textColor text color as integer value
     */
    var textColor: Int
        get() = textColorValue
        set(textColor) {
            for (i in 0 until childCount) {
                val child = this.getChildAt(i) as TextView
                child.setTextColor(textColor)
            }
            textColorValue = textColor
        }

    init {
        // setFactory builds both children at once through makeView, so textSizeValue and
        // textColorValue must be declared above this block.
        this.setFactory(this)
        this.inAnimation = this.createAnimation(true)
        this.outAnimation = this.createAnimation(false)
        this.setInAnimation(inAnimation)
        this.setOutAnimation(outAnimation)
    }

    private fun createAnimation(invert: Boolean): ScrollAnimation {
        val animation = ScrollAnimation(invert, true)
        animation.duration = 1000
        // With fillAfter off, each view drops the translation once the animation ends.
        animation.fillAfter = false
        animation.interpolator = AccelerateInterpolator()
        return animation
    }

    /**
     * Sets the scroll animations again if other in or out animations have been set
     * on this [RKVerticalScrollTextView].
     */
    fun applyAnimations() {
        // Identity checks, so only animations replaced from outside are set again.
        if (this.inAnimation !== this.getInAnimation()) {
            this.setInAnimation(this.inAnimation)
        }
        if (this.outAnimation !== this.getOutAnimation()) {
            this.setOutAnimation(this.outAnimation)
        }
    }

    override fun makeView(): View {
        val textView = TextView(mContext)
        textView.textSize = textSizeValue
        textView.setSingleLine(true)
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.setTextColor(textColorValue)
        return textView
    }

    /**
     * Animation that scrolls the text vertically like a bulletin board.
     */
    private inner class ScrollAnimation
    /**
     * Initializes the scroll animation.
     *
     * @param isIn
     * 'true' for the incoming text, 'false' for the outgoing text
     * @param ascending
     * direction of the scroll
     */
    (private val isIn: Boolean, private val ascending: Boolean) : Animation() {
        private var pivotY: Float = 0.toFloat()
        private var pivotX: Float = 0.toFloat()
        private var camera: Camera? = null

        override fun applyTransformation(interpolatedTime: Float,
                                         t: Transformation) {
            // initialize must run first, since it creates the camera.
            val cam = camera!!
            val sign = if (ascending) 1 else -1
            val matrix = t.matrix
            cam.save()
            // With height 40 at time 0.5, the incoming view is offset by -20 and the outgoing one
            // by 20; at time 1 the incoming offset is 0 and the outgoing offset is 40.
            if (this.isIn) {
                cam.translate(0f, sign * this.pivotY * (interpolatedTime - 1.0f), 0f)
            } else {
                cam.translate(0f, sign * this.pivotY * interpolatedTime, 0f)
            }
            cam.getMatrix(matrix)
            cam.restore()
            matrix.preTranslate(-this.pivotX, -this.pivotY)
            matrix.postTranslate(this.pivotX, this.pivotY)
        }

        override fun initialize(width: Int,
                                height: Int,
                                parentWidth: Int,
                                parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)

            this.camera = Camera()
            // The pivot uses the switcher's own size, not the width and height passed in.
            this.pivotY = this@RKVerticalScrollTextView.height.toFloat()
            this.pivotX = this@RKVerticalScrollTextView.width.toFloat()
        }
    }
}
