/*
 * Shows tag labels in a list and highlights one chosen position. Callers move the highlight
 * through setSelectedPosition, which redraws every row.
 */
package net.s17s.s17ray.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.data.Tag

/** The tags of the tag picker as chips showing their labels; the selected one is highlighted. */
class TagListAdapter(context: Context, private val layoutRes: Int, tags: List<Tag>) : ArrayAdapter<Tag>(context, layoutRes, tags) {

    private var selectedPosition = -1

    /** -1 for none. */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The row layout must have a TextView at its root, since the view is cast to one.
        val view = (convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)) as TextView
        view.text = getItem(position)!!.label
        // Both colors are set in either branch, so a recycled row that was highlighted loses the
        // highlight.
        val selected = position == selectedPosition
        view.setBackgroundColor(if (selected) Color.parseColor("#EAF0FC") else Color.TRANSPARENT)
        view.setTextColor(if (selected) context.resources.getColor(R.color.colorPrimary) else Color.BLACK)
        return view
    }
}
