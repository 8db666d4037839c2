/*
 * Keeps the steps in order with an index into them. next() removes the shown overlay, moves the
 * index on, and either builds the next RKGuideView or, once past the end, runs onFinish.
 */
package net.s17s.s17ray.guide

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import net.s17s.s17ray.R

/**
 * Shows RKGuideView overlays one after another: each step's bubble button moves on to the next
 * step, its skip button ends the guide. After the last step, or a skip, onFinish runs.
 */
class GuideBuilder(private val activity: Activity) {

    private val steps = ArrayList<Pair<View, (RKGuideView) -> Unit>>()
    private var onFinish: (() -> Unit)? = null
    private var current: RKGuideView? = null
    private var index = -1

    /** A step pointing at [target]; [configure] sets its text, arrow and listeners. */
    fun addStep(target: View, configure: (RKGuideView) -> Unit) {
        steps.add(target to configure)
    }

    fun setOnFinish(action: () -> Unit) {
        onFinish = action
    }

    fun show() {
        index = -1
        next()
    }

    /** Takes the guide down without running onFinish. */
    fun dismiss() {
        removeCurrent()
        index = steps.size
    }

    private fun next() {
        removeCurrent()
        // The index starts at -1, so the first call shows step 0. With no steps, show() runs
        // onFinish at once.
        if (++index >= steps.size) {
            onFinish?.invoke()
            return
        }
        val (target, configure) = steps[index]
        val view = RKGuideView(activity, target)
        view.setButtonText(R.string.guide_next)
        // configure runs after the default button text is set, so a step may change it.
        configure(view)
        view.setButtonListener { next() }
        view.addButton(activity.getString(R.string.guide_skip)) {
            // Set to the last step so that next()'s increment reaches the end. With 3 steps, a
            // skip sets index to 2, the increment makes it 3, and onFinish runs.
            index = steps.size - 1
            next()
        }
        current = view
        view.show()
    }

    private fun removeCurrent() {
        (current?.parent as? ViewGroup)?.removeView(current)
        current = null
    }
}
