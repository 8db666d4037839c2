/*
 * Builds a bottom sheet whose vertical position is the bottomMargin of the inflated root, which
 * applyPosition keeps between collapsedMargin and 0. A touch inside the visible panel either drags
 * that margin or, if it ends as a short tap, runs the action paired by index with whichever of
 * seven tiles holds the point. When a drag is released, a ValueAnimator moves the margin to
 * collapsedMargin or to -peekHeight, chosen by drag direction. Each step of a drag or animation
 * also moves the animation view and resizes the connection view. A new touch sets clickable to
 * false, which cancels a running animation on its next frame.
 */
package net.s17s.s17ray.view.main

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.utils.DensityUtils
import net.s17s.s17ray.config.ApiUrls

/**
 * The context must be an RKMainActivity, because init casts it that way for two tile actions.
 * setAnimationView must be called before the block posted in init runs, because that block calls
 * applyPosition, which reads animationView's layout params.
 */
class RKActivityPanel(context: Context) : RelativeLayout(context) {
    private val panelRoot: RelativeLayout
    private val activityPanel: LinearLayout
    private var touchStartY: Float = 0.toFloat()
    private var startMargin: Int = 0
    private val screenSize: Point = Point()
    private var panelY: Float = 0.toFloat()
    private val minMargin = DensityUtils.dpToPx(context, 0f)
    private var stateClosed: Int = 0
    private var stateOpen = 1
    /**
     * panelState is only compared with stateOpen, so any other value makes animateToState close.
     */
    private var panelState = 1
    /**
     * Stays false while a finger is down. The animators' update listeners cancel themselves when
     * they see false.
     */
    private var clickable = true
    private var collapsedMargin: Int = 0
    private var animDuration = 300
    private var lastTouchTime = System.currentTimeMillis()
    /**
     * panelViews and panelActions are parallel lists: a tap inside the view at index i runs the
     * action at index i, so both must be added in pairs and in the same order.
     */
    private val panelViews = ArrayList<View>()
    private var animationView: View? = null
    private var connView: View? = null
    private val connWidth: Int
    private val bottomPanelHeight = context.resources.getDimensionPixelSize(R.dimen.bottom_panel_height)
    private var peekHeight = DensityUtils.dpToPx(context, 50f)
    private var touchInside = true

    /**
     * Returns the list itself, which holds the four description TextViews found in init.
     */
    fun getDescViewList(): ArrayList<View> {
        return descViews
    }

    fun setDescViewList(descViews: ArrayList<View>) {
        this.descViews = descViews
    }

    private var descViews = ArrayList<View>()
    private val panelActions = ArrayList<() -> Unit>()
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used by isNearDownPoint to tell a tap from a
     * drag.
     */
    private var downX = 0f
    private var downY = 0f
    private var topOffset = DensityUtils.dpToPx(context, 90f)

    init {
        val inflater = LayoutInflater.from(context)
        panelRoot = inflater.inflate(R.layout.activity_main_panel, this, true) as RelativeLayout
        activityPanel = findViewById(R.id.activity_panel)
        val activity = context as RKMainActivity
        descViews.add(findViewById<TextView>(R.id.panel_1_desc))
        descViews.add(findViewById<TextView>(R.id.panel_2_desc))
        descViews.add(findViewById<TextView>(R.id.panel_3_desc))
        descViews.add(findViewById<TextView>(R.id.panel_4_desc))
        panelViews.add(findViewById<RelativeLayout>(R.id.panel_1))
        panelActions.add { Navigator.openNodeTabs(context as Activity) }
        panelViews.add(findViewById<RelativeLayout>(R.id.panel_2))
        panelActions.add { Navigator.openProtocol(context as Activity) }
        panelViews.add(findViewById<RelativeLayout>(R.id.panel_3))
        panelActions.add { Navigator.openRouting(context as Activity) }
        panelViews.add(findViewById<RelativeLayout>(R.id.panel_4))
        panelActions.add { Navigator.openInspection(context as Activity) }
        panelViews.add(findViewById<RelativeLayout>(R.id.panel_b_1))
        panelActions.add { activity.openFaq() }
        panelViews.add(findViewById<RelativeLayout>(R.id.panel_b_2))
        panelActions.add { Navigator.openAppList(context as Activity) }
        panelViews.add(findViewById<RelativeLayout>(R.id.panel_b_3))
        panelActions.add{ activity.startScanActivity() }

        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getSize(screenSize)
        connWidth = context.resources.getDimensionPixelSize(R.dimen.conn_view_width)
        val bottomOnlyText = findViewById<TextView>(R.id.bottom_only_text_main)
        if (bottomOnlyText != null)
            // Shows the setting label and the current domain as "label : domain".
            bottomOnlyText.text = String.format(
                "%s : %s",
                context.getString(R.string.domain_setting),
                ApiUrls.getDomain()
            )

        findViewById<TextView>(R.id.bottom_only_text_main).setOnClickListener{ Navigator.openDomainSetting(context as Activity) }
        panelRoot.post {
            // Runs after layout so activityPanel.height is measured. The collapsed margin hides
            // all but topOffset of the panel: a height of 1200 and a topOffset of 270 give -930.
            collapsedMargin = -activityPanel.height + topOffset
            applyPosition(collapsedMargin)
            panelY = activityPanel.y
            // shr 1 halves the screen height. With a 2000px screen, bottomPanelHeight 600 and
            // peekHeight 150, 1000 > 450, so the panel moves to the peek position.
            if (screenSize.y shr 1 > bottomPanelHeight - peekHeight)
                applyPosition(-peekHeight - minMargin)
        }
    }


    private fun getStatusBarHeight(): Int {
        val resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android")
        return getResources().getDimensionPixelSize(resourceId)
    }

    private fun animateToState() {
        if (panelState == stateOpen)
            animateOpen()
        else
            animateClose()
    }

    private fun animateOpen() {
        val layoutParams = panelRoot.layoutParams as RelativeLayout.LayoutParams
        val startValue = layoutParams.bottomMargin
        val animator = ValueAnimator.ofInt(startValue, collapsedMargin)
        // Every frame goes through applyPosition, so the same clamping and view updates apply as
        // during a drag.
        animator.addUpdateListener { valueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Int
            if (clickable)
                applyPosition(animatedValue)
            else
                animator.cancel()
        }
        // Duration scales with the distance left to collapsedMargin. Going from -300 toward -1200
        // with a 300ms base gives (1 - 300/1200) * 300 = 225ms. Starting at -1200 gives 0, which
        // clampDuration raises to 60.
        val diff = (1 - Math.abs(startValue) / Math.abs(collapsedMargin).toFloat()) * animDuration
        animator.duration = clampDuration(diff).toLong()
        animator.start()
    }

    private fun animateClose() {
        val layoutParams = panelRoot.layoutParams as RelativeLayout.LayoutParams
        val startValue = layoutParams.bottomMargin
        val animator = ValueAnimator.ofInt(startValue, -peekHeight)
        animator.addUpdateListener { valueAnimator ->
            val animatedValue = valueAnimator.animatedValue as Int
            if (clickable)
                applyPosition(animatedValue)
            else
                animator.cancel()
        }
        // Measured like animateOpen's, against this move's own end at -peekHeight.
        val diff = Math.abs(startValue + peekHeight) / Math.abs(collapsedMargin).toFloat() * animDuration
        // From -1200 with peekHeight 150 this is 1050 / 1200 * 300 = 262.5, truncated to 262ms.
        animator.duration = clampDuration(diff).toLong()
        animator.start()
    }

    private fun clampDuration(value: Float): Float {
        // Sets a 60ms floor; longer values pass through unchanged.
        return if (value < 60) 60f else value
    }

    private fun applyPosition(margin: Int) {
        val layoutParams = panelRoot.layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = margin
        // Clamps to the range collapsedMargin..0: with collapsedMargin -930, 50 becomes 0 and
        // -1000 becomes -930.
        if (margin > 0) {
            layoutParams.bottomMargin = 0
        } else if (margin <= collapsedMargin) {
            layoutParams.bottomMargin = collapsedMargin
        }
        updateLayoutMargin(layoutParams.bottomMargin)
        panelRoot.layoutParams = layoutParams
    }

    // Moves the animation view with the panel and scales the connection view by how far the panel is pulled up
    private fun updateLayoutMargin(margin: Int) {
        // Example with peekHeight 150 and collapsedMargin -1200: margin -150 gives heightFull 0
        // and factor 1, so connView keeps connWidth. Margin 0 gives bottomMargin 120 and factor
        // 0.94, softened to 0.958, and bottomMargin drops to 84. Margin -1200 gives bottomMargin
        // -840 and factor 1.42.
        val heightFull = margin + peekHeight
        // animationView must already be set, since the nullable result is cast to a non-null type.
        val animationParams = animationView?.layoutParams as RelativeLayout.LayoutParams
        animationParams.bottomMargin = (heightFull * 0.8).toInt()
        var factor = 2 + ((collapsedMargin - (animationParams.bottomMargin * .6f)) / -(collapsedMargin.toFloat()))
        if (factor < 1) {
            factor += (1 - factor) * .3f
            animationParams.bottomMargin = animationParams.bottomMargin + (animationParams.bottomMargin * -.3).toInt()
        }
        val avSize = (connWidth * factor).toInt()
        connView?.layoutParams?.width = avSize
        connView?.layoutParams?.height = avSize
        animationView?.layoutParams = animationParams
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        val layoutParams = panelRoot.layoutParams as RelativeLayout.LayoutParams
        val offset = layoutParams.bottomMargin
        val border = offset + activityPanel.height
        // offset cancels out, so the threshold is panelRoot.height minus activityPanel.height at
        // any margin. Returning true takes the gesture from the child views and sends it to
        // onTouchEvent. A null event counts as rawY 0.
        val touchPosition = panelRoot.height + offset - border
        touchInside = event?.rawY ?: 0f < touchPosition
        return touchInside
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val touchPosition = event?.rawY ?: 0f
        val layoutParams = panelRoot.layoutParams as RelativeLayout.LayoutParams
        // Touches farther from the screen bottom than the visible panel height (bottomPanelHeight
        // plus the current margin) are left to other views.
        val touchOutside = (bottomPanelHeight + layoutParams.bottomMargin) < screenSize.y - touchPosition
        // Example: with a 2000px screen, bottomPanelHeight 600 and margin -150, a touch at rawY
        // 1600 is 400px from the bottom, under 450, so it is handled.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (!touchOutside) {
                    downX = event.rawX
                    downY = event.rawY
                    lastTouchTime = System.currentTimeMillis()
                    // Stops any running animation at its next frame.
                    clickable = false
                    touchStartY = event.rawY
                    val layoutParams = panelRoot.layoutParams as RelativeLayout.LayoutParams
                    startMargin = layoutParams.bottomMargin
                    return true
                } else {
                    return false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!touchOutside) {
                    val moveY = event.rawY
                    // The new margin is the margin at touch down minus the finger's downward
                    // travel: from -150, moving 100px down gives -250 before clamping.
                    applyPosition(-(moveY - touchStartY).toInt() + startMargin)
                    // Direction is measured from the touch-down point, not the previous move, so
                    // only the net travel at the last move decides where the release animates.
                    panelState = if (touchStartY < moveY) stateOpen else stateClosed
                    return true
                } else {
                    return false
                }
            }
            MotionEvent.ACTION_UP -> {
                // ACTION_UP skips the touchOutside check and ends any gesture.
                clickable = true
                touchStartY = 0f
                // A tap is an up within 10px of the down point on both axes and under 1000ms after
                // it. A tap that hits no tile returns true without animating.
                if (isNearDownPoint(event.rawX, event.rawY) && !hasTapTimedOut()) {
                    // Subtracting the status bar height lines the raw y up with the origin that
                    // isPointInView sums from the view and two ancestors.
                    val point = TouchPoint(event.rawX, (event.rawY - getStatusBarHeight()))
                    for (i in 0 until panelViews.size) {
                        val view = panelViews[i]
                        if (isPointInView(point, view, 2)) {
                            panelActions[i]()
                            return true
                        }
                    }
                } else {
                    // Settles the panel from panelState as set by the last move, or its earlier
                    // value if no move happened.
                    animateToState()
                    return true
                }
            }
        }
        return true
    }

    private fun hasTapTimedOut(): Boolean {
        val time = System.currentTimeMillis() - lastTouchTime
        return time >= 1000
    }

    private fun isNearDownPoint(x: Float, y: Float): Boolean {
        return Math.abs(downX - x) < 10 && Math.abs(downY - y) < 10
    }

    private fun getParentView(view: View): View {
        return view.parent as View
    }

    /**
     * Builds the view's origin by adding its x and y, which include translation, to those of
     * parentsDeep ancestors. Each of those ancestors must be a View for the cast in getParentView
     * to succeed. Points on the edges count as inside.
     */
    private fun isPointInView(point: TouchPoint, view: View, parentsDeep: Int): Boolean {
        var targetX = view.x
        var targetY = view.y
        val width = view.width
        val height = view.height
        var parent: View = view
        val pointX = point.x
        val pointY = point.y
        for (i in 0 until parentsDeep) {
            parent = getParentView(parent)
            targetX += parent.x
            targetY += parent.y
        }

        return pointX >= targetX &&
                pointX <= targetX + width &&
                pointY >= targetY &&
                pointY <= targetY + height
    }

    /**
     * Must be called before the block posted in init runs, since applyPosition reads this view's
     * layout params.
     */
    fun setAnimationView(view: View) {
        animationView = view
    }

    /**
     * While this is null, updateLayoutMargin skips the resize.
     */
    fun setConnView(view: View) {
        connView = view
    }
}
