/*
 * Rebuilds the container's children from items on every refresh, so adding items only shows after
 * refresh or after setting message. Each row is built by hand: a horizontal layout with an icon
 * and a TextView. A title that is a resource name is shown as its string, and any other title is
 * shown as written. The activity, when one is attached, is used as the context for building the
 * views; otherwise the container's own context is used.
 */
package net.s17s.s17ray.view.secondary

import net.s17s.s17ray.utils.DensityUtils
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A menu of rows (the main screen's drawer, RKTips' action sheets) drawn into [container] from
 * [items]. A click runs the row's action, then tells the [OnItemClickListener] the row's title.
 * [message], when set, shows above the rows.
 */
class DrawerMenu {

    interface OnItemClickListener {
        fun onItemClick(flag: String)
    }

    var items = DrawerItemList()
    var container: LinearLayout? = null
    var message: String = ""
        set(value) {
            field = value
            // Setting message redraws at once; before a container is set this does nothing.
            refresh()
        }
    private var activity: Activity? = null
    private var listener: OnItemClickListener? = null

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /** Draws the rows again, replacing what the container held. */
    fun refresh() {
        val host = container ?: return
        val ctx = activity ?: host.context
        // Clearing first makes refresh repeatable: calling it twice gives the same rows and no
        // duplicates.
        host.removeAllViews()
        if (message.isNotEmpty()) host.addView(row(ctx, message, 14f, Color.DKGRAY))
        for (item in items.items) {
            if (item.isDivider) {
                host.addView(View(ctx).apply { setBackgroundColor(Color.LTGRAY) },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(ctx, 1f)))
                // A divider's title goes through the same resource lookup as a row's title.
                if (item.title.isNotEmpty()) host.addView(row(ctx, text(ctx, item.title), 13f, Color.GRAY))
                continue
            }
            // A row is its icon (child 0) and its title (child 1); the main screen's share guide points at the title.
            val view = LinearLayout(ctx)
            view.orientation = LinearLayout.HORIZONTAL
            view.gravity = Gravity.CENTER_VERTICAL
            view.setPadding(DensityUtils.dpToPx(ctx, 16f), 0, 0, 0)
            // getIdentifier gives 0 for an unknown name, so an empty or unknown icon name leaves
            // the row with no image.
            val icon = if (item.icon.isEmpty()) 0 else ctx.resources.getIdentifier(item.icon, "drawable", ctx.packageName)
            view.addView(ImageView(ctx).apply { if (icon != 0) setImageResource(icon) },
                    LinearLayout.LayoutParams(if (icon != 0) DensityUtils.dpToPx(ctx, 24f) else 0, DensityUtils.dpToPx(ctx, 24f)))
            // Rows with option true get two spaces and a › mark after the shown title.
            view.addView(row(ctx, text(ctx, item.title) + if (item.option) "  \u203A" else "", 16f, Color.BLACK))
            view.setOnClickListener {
                // The action runs first; the listener then gets the raw title, so a row titled
                // "menu_share" reports "menu_share", not its translated text.
                item.action?.invoke()
                listener?.onItemClick(item.title)
            }
            host.addView(view)
        }
    }

    private fun text(ctx: Context, name: String): String {
        // Only names made of word characters are looked up, so a title with spaces such as "Log
        // out" is shown as written.
        val id = if (name.matches(Regex("\\w+"))) ctx.resources.getIdentifier(name, "string", ctx.packageName) else 0
        return if (id == 0) name else ctx.getString(id)
    }

    private fun row(ctx: Context, text: String, size: Float, color: Int) = TextView(ctx).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(color)
        gravity = Gravity.CENTER_VERTICAL
        val pad = DensityUtils.dpToPx(ctx, 16f)
        // The side padding is 16 dp and the top and bottom padding is 12 dp (pad * 3 / 4): at
        // density 2, 32 px and 24 px.
        setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4)
    }
}
