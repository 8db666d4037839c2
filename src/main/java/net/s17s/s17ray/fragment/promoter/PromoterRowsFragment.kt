/*
 * Builds a vertical LinearLayout in code and fills it with one TextView per string from the
 * subclass's rows(). Subclasses pass the redraw action to their host through onRefresh, so the
 * host can call it after adding data.
 */
package net.s17s.s17ray.fragment.promoter

import net.s17s.s17ray.utils.DensityUtils
import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A column of text rows taken from a list that the host activity fills page by page. The host
 * calls the action given to `onRefresh` after each later page, and the rows are drawn again.
 */
abstract class PromoterRowsFragment : Fragment() {
    private var column: LinearLayout? = null

    /** The rows to show now, read on the main thread. */
    protected abstract fun rows(): List<String>

    /** Hands the host the action that redraws the rows. */
    protected abstract fun onRefresh(action: () -> Unit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LinearLayout(activity)
        view.orientation = LinearLayout.VERTICAL
        column = view
        // Registered after column is set, so a call from the host draws into this layout instead
        // of finding column null.
        onRefresh { render() }
        render()
        return view
    }

    private fun render() {
        val view = column ?: return
        // Old rows are dropped first, so each redraw shows the list once instead of adding to it.
        view.removeAllViews()
        // Each row gets 12 dp of padding on every side, turned into pixels for this screen.
        val pad = DensityUtils.dpToPx(activity, 12f)
        for (row in rows()) {
            val text = TextView(activity)
            text.text = row
            text.setTextColor(Color.DKGRAY)
            text.setPadding(pad, pad, pad, pad)
            view.addView(text)
        }
    }
}
