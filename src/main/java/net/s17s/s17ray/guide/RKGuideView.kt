/*
 * Dims an activity with a half-transparent black overlay, leaves a rectangular or circular hole
 * over a target view, and shows a guide bubble from RKGuideTextView.Builder beside it. Setters
 * only store hole geometry, bubble text, arrow and listeners; show() fills any hold value still at
 * 0 from the target's screen location and measured size, builds and measures the bubble, places it
 * and an optional gesture image by margins, and attaches the overlay to the activity's content.
 * Bubble settings must therefore come before show(), and onDraw cuts the hole from the stored
 * values.
 */
package net.s17s.s17ray.guide

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import net.s17s.s17ray.R

class RKGuideView(context: Context, private val targetView: View) : RelativeLayout(context) {

    private val builder: RKGuideTextView.Builder =
        RKGuideTextView.Builder(context)
    /**
     * Runs after the handler of each button from addButton; does nothing until setSkipListener.
     */
    private var skipListener: (View) -> Unit = NoOpViewCallback
    /**
     * Null until setButtonListener, then one listener or a chain of them.
     */
    private var buttonListener: ((View) -> Unit)? = null
    /**
     * Hidden until setGestureImage; show() adds it only once it has a drawable.
     */
    private val gestureImage: ImageView = ImageView(context)

    // 默认矩形
    private var holdType: HoldType = HoldType.RECT

    // 矩形 或 圆形 的高度和宽度
    private var holdWidth: Float = 0F
    private var holdHeight: Float = 0F

    // 圆形的半径
    private var holdRadius: Float = 0F

    // 点击事件高亮区域的 宽度高度偏移调整
    private var holdOffsetWidth: Float = 0F
    private var holdOffsetHeight: Float = 0F
    private var holdOffsetRadius: Float = 0F

    // 高亮区域 起始位置
    private var holdPositionX: Float = 0F
    private var holdPositionY: Float = 0F

    // 高亮区域 偏移位置
    private var holdOffsetX: Float = 0F
    private var holdOffsetY: Float = 0F

    private var textAlign: Paint.Align = Paint.Align.LEFT
    private var textPosition: Int = Gravity.BOTTOM
    private var textOffsetX: Int = 0
    private var textOffsetY: Int = 0
    /**
     * Target's screen coordinates; [0, 0] means unset, and show() then writes into this same
     * array.
     */
    private var location: IntArray = IntArray(2)

    private var imageGravity: Int = Gravity.CENTER

    init {
        setWillNotDraw(false)
        // A click listener makes the overlay clickable, so it consumes touches that miss its
        // buttons instead of passing them to views beneath.
        setOnClickListener(NoOpClickListener)
        gestureImage.visibility = View.GONE
    }

    private object NoOpViewCallback : (View) -> Unit {
        override fun invoke(view: View) {}
    }

    private object NoOpClickListener : OnClickListener {
        override fun onClick(view: View) {}
    }

    /**
     * Calls first, then second; setButtonListener nests these so listeners fire in the order they
     * were registered.
     */
    private class ChainedViewListener(
        private val first: (View) -> Unit,
        private val second: (View) -> Unit
    ) : (View) -> Unit {
        override fun invoke(view: View) {
            first(view)
            second(view)
        }
    }

    /**
     * The button is added at once, 100 px from the left with a top margin of screen height minus
     * 150 minus the status bar, e.g. 1920 - 150 - 60 = 1710; a click runs listener, then
     * skipListener.
     */
    fun addButton(txt: String, listener: () -> Unit) {
        val button = Button(context)
        button.setTextColor(Color.WHITE)
        button.text = txt
        button.setOnClickListener {
            listener()
            skipListener(it)
        }
        button.textSize = 18F
        button.background = ContextCompat.getDrawable(context, R.drawable.button_bg)
        button.setPadding(60, 30, 60, 30)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.setMargins(100, context.resources.displayMetrics.heightPixels - 150 - getStatusBarHeight(), 0, 0)
        addView(button, params)
    }

    fun show() {
        // Location and each hold value treat 0 as unset, so an explicit 0 passed to a setter is
        // replaced here by the target's value.
        if (location[0] == 0 && location[1] == 0) {
            targetView.getLocationOnScreen(location)
        }
        if(holdWidth == 0F){
            holdWidth = targetView.measuredWidth.toFloat()
        }
        if(holdHeight == 0F){
            holdHeight = targetView.measuredHeight.toFloat()
        }
        // An unset radius is half the width; holdOffsetRadius adds to either.
        if(holdRadius == 0F){
            holdRadius = holdWidth / 2
        }
        if(holdPositionX == 0F){
            holdPositionX = location[0].toFloat()
        }

        if(holdPositionY == 0F){
            holdPositionY = location[1].toFloat()
        }

        val view = builder.build()
        // UNSPECIFIED as a whole spec means size 0 with no limit, so the bubble takes its natural
        // size.
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        var bubbleWidth = view.measuredWidth
        var bubbleHeight = view.measuredHeight
        view.measure(bubbleWidth,bubbleHeight)
        // textOffsetX is changed in place, so each show() call shifts again. Bubble 300, target
        // 100: CENTER subtracts 100, centering the bubble on the target; RIGHT subtracts 250,
        // putting the bubble's right edge at the target's middle.
        when (textAlign) {
            Paint.Align.CENTER -> {
                textOffsetX -= bubbleWidth / 2 - targetView.measuredWidth / 2
            }
            Paint.Align.RIGHT -> {
                textOffsetX -= bubbleWidth - targetView.measuredWidth / 2
            }
            else -> {
            }
        }
        var x = location[0] + textOffsetX
        var y : Int
        // Only Gravity.BOTTOM puts the bubble below the target; any other value ends the bubble 50
        // px (its bottom padding) above the target's top, shifted by textOffsetY.
        if(textPosition == Gravity.BOTTOM){
            y = location[1] + targetView.measuredHeight + textOffsetY
        }else{
            y = location[1] + textOffsetY - bubbleHeight - view.paddingBottom
        }

        val textParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        if(gestureImage.drawable != null){
            gestureImage.setBackgroundColor(Color.TRANSPARENT)
            var imageX = 0
            // imageX is measured from the bubble's left: CENTER centers the image over the bubble,
            // END aligns right edges, any other gravity indents by half the image width.
            when(imageGravity){
                Gravity.CENTER -> {
                    imageX = bubbleWidth/2 - gestureImage.drawable.intrinsicWidth / 2
                }
                Gravity.END -> {
                    imageX = bubbleWidth - gestureImage.drawable.intrinsicWidth
                }
                else -> {
                    imageX = gestureImage.drawable.intrinsicWidth / 2
                }
            }
            val imageParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // The image's bottom falls paddingTop / 2 (25 px) below the bubble's top; it is added
            // before the bubble, so the bubble draws over that overlap.
            imageParams.setMargins(imageX + x, y  - gestureImage.drawable.intrinsicHeight + view.paddingTop / 2, 0, 0)
            addView(gestureImage, imageParams)
        }


        textParams.setMargins(x, y, 0, 0)

        addView(view, textParams)

        val overlayParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // The context must be an Activity, or this cast throws ClassCastException.
        val activity = context as Activity
        activity.addContentView(this, overlayParams)
    }

    fun setGestureImage(gesture: Int, gravity: Int){
        gestureImage.visibility = View.VISIBLE
        imageGravity = gravity
        // 1 to 4 pick the matching numbered drawable; any other value falls back to the first.
        val resId = when(gesture){
            1 -> {
                R.drawable.num1
            }
            2 -> {
                R.drawable.num2
            }
            3 -> {
                R.drawable.num3
            }
            4 -> {
                R.drawable.num4
            }
            else -> {
                R.drawable.num1
            }
        }
        gestureImage.setImageResource(resId)
    }

    fun getStatusBarHeight(): Int {
        // If the system dimen is missing, getIdentifier returns 0 and getDimensionPixelSize throws
        // Resources.NotFoundException.
        return context.resources.getDimensionPixelSize(context.resources.getIdentifier("status_bar_height", "dimen", "android"))
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(canvas == null){
            return
        }
        val width = width.toFloat()
        val height = height.toFloat()
        val paint = Paint()
        // 新建一个图层
        val layer = canvas.saveLayer(0F, 0F, width, height, null, Canvas.ALL_SAVE_FLAG)
        // 绘制背景颜色
        paint.color = Color.BLACK
        // 127 of 255 gives roughly half-opaque dimming.
        paint.alpha = 127
        canvas.drawRect(0F, 0F, width, height, paint)
        // CLEAR erases the dimming only inside the offscreen layer saved above, so when the layer
        // is restored the hole shows the content beneath undimmed.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        when (holdType) {
            HoldType.CIRCLE -> {
                // Screen y minus the status bar height gives overlay y. Target at (100, 300), 80 x
                // 40, status bar 60: center (140, 260), default radius 40.
                canvas.drawCircle(holdPositionX + holdWidth / 2 + holdOffsetX, holdPositionY + holdHeight / 2 - getStatusBarHeight() + holdOffsetY, holdRadius + holdOffsetRadius, paint)
            }
            else -> {
                // holdOffsetWidth and holdOffsetHeight move only the right and bottom edges; the
                // same example gives a hole from (100, 240) to (180, 280).
                canvas.drawRect(holdPositionX + holdOffsetX,
                    holdPositionY + holdOffsetY - getStatusBarHeight(),
                    holdPositionX + holdWidth + holdOffsetWidth + holdOffsetX,
                    holdPositionY + holdHeight + holdOffsetHeight + holdOffsetY - getStatusBarHeight(),
                    paint
                )
            }
        }

        paint.xfermode = null
        // Restoring the layer composites the dimmed, holed layer onto the canvas.
        canvas.restoreToCount(layer)
    }

    fun setArrow(arrow: ArrowDirection) {
        builder.setArrow(arrow)
    }

    /**
     * Each call appends: registering A then B makes a click run A, then B. The builder's lambda
     * reads buttonListener at click time, so later registrations apply too.
     */
    fun setButtonListener(listener: (View) -> Unit) {
        this.buttonListener = buttonListener?.let {
            ChainedViewListener(
            it,
            listener
            )
        } ?: listener
        builder.setButtonListener { buttonListener?.invoke(it) }
    }

    fun setButtonText(txt: String) {
        builder.setButtonText(txt)
    }

    fun setGravity(gravity: GuideGravity) {
        builder.setGravity(gravity)
    }

    fun setHoldHeight(holdHeight: Float) {
        this.holdHeight = holdHeight
    }

    fun setHoldOffsetHeight(holdOffsetHeight: Float) {
        this.holdOffsetHeight = holdOffsetHeight
    }

    fun setHoldOffsetRadius(holdOffsetRadius: Float) {
        this.holdOffsetRadius = holdOffsetRadius
    }

    fun setHoldOffsetWidth(holdOffsetWidth: Float) {
        this.holdOffsetWidth = holdOffsetWidth
    }

    fun setHoldOffsetX(holdOffsetX: Float) {
        this.holdOffsetX = holdOffsetX
    }

    fun setHoldOffsetY(holdOffsetY: Float) {
        this.holdOffsetY = holdOffsetY
    }

    fun setHoldPositionX(holdPositionX: Float) {
        this.holdPositionX = holdPositionX
    }

    fun setHoldPositionY(holdPositionY: Float) {
        this.holdPositionY = holdPositionY
    }

    fun setHoldRadius(holdRadius: Float) {
        this.holdRadius = holdRadius
    }

    fun setHoldType(holdType: HoldType) {
        this.holdType = holdType
    }

    fun setHoldWidth(holdWidth: Float) {
        this.holdWidth = holdWidth
    }

    /**
     * The array itself is kept, so show() may write the target's location into the caller's array.
     */
    fun setLocation(location: IntArray) {
        this.location = location
    }

    fun setSkipListener(listener: (View) -> Unit) {
        this.skipListener = listener
    }

    fun setText(txt: String) {
        builder.setText(txt)
    }

    fun setTextAlign(align: Paint.Align) {
        this.textAlign = align
    }

    fun setTextOffsetX(textOffsetX: Int) {
        this.textOffsetX = textOffsetX
    }

    fun setTextOffsetY(textOffsetY: Int) {
        this.textOffsetY = textOffsetY
    }

    fun setTextPosition(textPosition: Int) {
        // This check runs only when assertions are enabled; show() treats every value but
        // Gravity.BOTTOM as above.
        assert(textPosition == Gravity.TOP ||
                textPosition == Gravity.BOTTOM) { "positin must Gravity.TOP or Gravity.BOTTOM" }
        this.textPosition = textPosition
    }

    fun setButtonText(resId: Int){
        setButtonText(context.getString(resId))
    }

    fun setText(resId: Int){
        setText(context.getString(resId))
    }
}
