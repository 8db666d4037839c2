/*
 * Draws a horizontal progress bar as two 16 px lines across the middle of the view. A full-width
 * background line is drawn first, then a white line that covers the remaining fraction from the
 * right edge. onDraw sets the colour, stroke width and progress to draw, and update() turns them
 * into line coordinates, so update must run after those fields are set. setProgress triggers a
 * redraw, while setMaxProgress takes effect only at the next one.
 */
package net.s17s.s17ray.view.secondary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class RKDrawerProcessView : View {

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var barWidth: Int = 0
    private var progressX: Int = 0
    private var startY: Int = 0
    private var endX: Int = 0
    private var endY: Int = 0
    private var strokeWidth: Int = 16
    private val bgColor: Int = Color.rgb(70, 81, 104)
    private val progressColor: Int = Color.rgb(255, 255, 255)
    private var maxProgress: Float = 100.0f

    private var progress: Float = 0.0f

    // 当前绘制使用的进度值与颜色
    private var drawnProgress = maxProgress
    private var color = 16
    private val paint = Paint()

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun update() {
        paint.setColor(color)
        // 设置画笔粗细
        paint.setStrokeWidth(strokeWidth.toFloat())
        // With width 200, max 100 and progress 25, the line runs from 150 to 200, so the bar fills
        // from the right and shrinks as progress falls.
        progressX = (barWidth * (1 - drawnProgress / maxProgress)).toInt()
        // Centres the line vertically; a height of 48, for example, gives startY 16.
        startY = (viewHeight - strokeWidth) / 2
        endX = barWidth
        endY = startY
    }

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 控件宽度
        viewWidth = this.width
        viewHeight = this.height
        barWidth = viewWidth
        // 设置抗锯齿
        paint.setAntiAlias(true)
        // 清空画布
        canvas.drawColor(Color.TRANSPARENT)
        paint.setStyle(Paint.Style.FILL)
        // 开始绘制背景进度条
        color = bgColor
        strokeWidth = 16
        // Drawing at the full maximum makes progressX 0, so the background spans the whole width.
        drawnProgress = maxProgress
        update()
        canvas.drawLine(progressX.toFloat(), startY.toFloat(), endX.toFloat(), endY.toFloat(), paint)
        // 开始绘制剩余进度条
        color = progressColor
        drawnProgress = progress
        update()
        canvas.drawLine(progressX.toFloat(), startY.toFloat(), endX.toFloat(), endY.toFloat(), paint)
    }

    fun setMaxProgress(max: Float) { maxProgress = max; drawnProgress = max }
    /**
     * postInvalidate lets this be called from threads other than the UI thread.
     */
    fun setProgress(p: Float) { progress = p; postInvalidate() }

}
