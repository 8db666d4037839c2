/*
 * Draws a guide bubble: a horizontal row holding a message, a thin white divider and a clickable
 * button label, set on a blue rounded rectangle with a triangular pointer. Builder collects the
 * message, label, listener, arrow and gravity, and build() creates the view and adds the three
 * children. onDraw fills the rectangle just inside the padding, then picks the pointer's tip from
 * gravity and draws the pointer according to arrow in the band between the rectangle and the
 * view's edge.
 */
package net.s17s.s17ray.guide

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

@SuppressLint("ViewConstructor")
class RKGuideTextView(
    context: Context,
    private val arrow: ArrowDirection,
    private val offsetX: Int,
    private val offsetY: Int,
    private val gravity: GuideGravity
) : LinearLayout(context) {

    /**
     * setWillNotDraw(false) is needed because a LinearLayout otherwise skips onDraw, so neither
     * bubble nor pointer would appear; the 50 px padding is the band onDraw draws the pointer
     * into.
     */
    init {
        setWillNotDraw(false)
        setPadding(50, 50, 50, 50)
        orientation = HORIZONTAL
    }

    /**
     * Call build() only once per Builder: it adds the same TextView and button instances each
     * time, and a view can have only one parent.
     */
    class Builder constructor(private val context: Context) {
        private var text: String = ""
        private var buttonText: String = ""
        private var offsetX: Int = 0
        private var offsetY: Int = 0
        private var arrow: ArrowDirection = ArrowDirection.DOWN
        private var gravity: GuideGravity = GuideGravity.CENTER
        private val textView: TextView = TextView(context)
        private val button: TextView = TextView(context)
        private var listener: ((View) -> Unit) = NoOpViewListener

        fun build(): RKGuideTextView {
            val view = RKGuideTextView(context, arrow, offsetX, offsetY, gravity)
            // A literal backslash followed by n in the stored text becomes a real line break, so
            // such text shows on two lines.
            textView.text = text.replace("\\n", "\n", false)
            textView.setPadding(0, 0, 30, 0)
            textView.setTextColor(Color.WHITE)
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.minHeight = 100
            view.addView(textView)

            val divider = View(context)
            divider.setBackgroundColor(Color.WHITE)
            view.addView(divider, LayoutParams(2, LayoutParams.MATCH_PARENT))

            button.setText(buttonText)
            // The lambda reads the listener field at click time, so a listener set after build()
            // still takes effect.
            button.setOnClickListener { listener(it) }
            button.setTextColor(Color.WHITE)
            button.gravity = Gravity.CENTER
            button.setPadding(30, 0, 15, 0)
            view.addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            return view
        }

        fun setArrow(arrow: ArrowDirection): Builder {
            this.arrow = arrow
            return this
        }

        fun setButtonText(buttonText: String): Builder {
            this.buttonText = buttonText
            button.text = buttonText
            return this
        }

        fun setGravity(gravity: GuideGravity): Builder {
            this.gravity = gravity
            return this
        }

        fun setButtonListener(listener: ((View) -> Unit)): Builder {
            this.listener = listener
            button.setOnClickListener { this.listener(it) }
            return this
        }

        fun setText(text: String): Builder {
            this.textView.text = text
            this.text = text
            return this
        }

        private object NoOpViewListener : (View) -> Unit {
            override fun invoke(view: View) {}
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        val paint = Paint()
        paint.isAntiAlias = true
        paint.strokeWidth = 2F
        paint.color = Color.parseColor("#2993f3")
        // With padding 50 the rectangle starts 30 px inside each edge, e.g. 30..370 across a 400
        // px width; the pointer's base lies on the padding line, 20 px inside the rectangle, so no
        // gap shows between them.
        canvas.drawRoundRect(
            RectF(
                paddingLeft.toFloat() - 20,
                paddingTop.toFloat() - 20,
                width.toFloat() - paddingRight + 20,
                height.toFloat() - paddingBottom + 20
            ), 30F, 30F, paint
        )

        val arrowPath = Path()

        // Default tip is the middle of width plus offsetX and the bottom edge plus offsetY; width
        // 400, height 200 and zero offsets give (200, 200).
        var tipX: Float = (offsetX + width) * 0.5f
        var tipY: Float = (offsetY + height) * 1.0f

        // BOTTOM and TOP move tipY 20 px inside the padding line (200 - 20 - 50 = 130 for BOTTOM);
        // RIGHT and LEFT put tipX twice the padding from that edge (400 - 100 = 300 for RIGHT).
        when (gravity) {
            GuideGravity.BOTTOM -> {
                tipY = height - 20F - paddingBottom + offsetY
            }
            GuideGravity.TOP -> {
                tipY = paddingTop + 20F + offsetY
            }
            GuideGravity.RIGHT -> {
                tipX = width - offsetX - paddingEnd * 2F
            }
            GuideGravity.LEFT -> {
                tipX = paddingStart * 2F + offsetX
            }
            // Side arrows get a half-height tip; for UP or DOWN this branch restores the default
            // bottom-middle tip.
            GuideGravity.CENTER -> {
                tipY = (height + offsetY) * 0.5f
                when (arrow) {
                    ArrowDirection.DOWN, ArrowDirection.UP -> {
                        tipX = (offsetX + width) * 0.5f
                        tipY = (offsetY + height) * 1.0f
                    }
                    else -> {
                    }
                }
            }
        }
        // Each triangle is 40 px wide with its base on the padding line: UP uses only tipX, LEFT
        // and RIGHT only tipY. DOWN with tip (200, 200) gives a base from (180, 150) to (220,
        // 150).
        when (arrow) {
            ArrowDirection.UP -> {
                arrowPath.moveTo(tipX, 0.0f + offsetY)
                arrowPath.lineTo(tipX - 20F, paddingTop.toFloat() + offsetY)
                arrowPath.lineTo(tipX + 20F, paddingTop.toFloat() + offsetY)
            }
            ArrowDirection.DOWN -> {
                arrowPath.moveTo(tipX, tipY)
                arrowPath.lineTo(tipX - 20F, tipY - paddingBottom)
                arrowPath.lineTo(tipX + 20F, tipY - paddingBottom)
            }
            ArrowDirection.LEFT -> {
                arrowPath.moveTo(0.0f, tipY)
                arrowPath.lineTo(paddingStart.toFloat() + 0.0f, tipY - 20F)
                arrowPath.lineTo(paddingStart.toFloat() + 0.0f, tipY + 20F)
            }
            ArrowDirection.RIGHT -> {
                arrowPath.moveTo(width + 0.0f, tipY)
                arrowPath.lineTo(width.toFloat() - paddingEnd, tipY - 20F)
                arrowPath.lineTo(width.toFloat() - paddingEnd, tipY + 20F)
            }
            else -> {
            }
        }
        arrowPath.close()
        canvas.drawPath(arrowPath, paint)
        // Children draw after onDraw, so the text and button sit on top of the bubble.
        super.onDraw(canvas)
    }
}
