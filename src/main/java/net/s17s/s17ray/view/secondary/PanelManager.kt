/*
 * Builds a plain Dialog that holds a vertical list of TextViews, one per placard. Each row's click
 * records the placard as read in the session, opens its web page and closes the dialog. The dialog
 * is kept in a field so that isShowing and dismiss can reach it.
 */
package net.s17s.s17ray.view.secondary

import net.s17s.s17ray.utils.DensityUtils
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.config.ApiUrls
import net.s17s.s17ray.core.Navigator
import net.s17s.s17ray.data.ApiClient
import net.s17s.s17ray.data.Placard

/**
 * The main screen's popup of new notices: one row per notice (title and summary). A tap marks the
 * notice read and opens its page; the popup then closes.
 */
class PanelManager(private val activity: Activity) {

    private var dialog: Dialog? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    /** Shows [placards]; nothing when the list is empty. */
    fun show(placards: ArrayList<Placard>) {
        // A Dialog cannot be shown for an activity that is finishing, so the popup is skipped
        // then.
        if (placards.isEmpty() || activity.isFinishing) return
        val pad = DensityUtils.dpToPx(activity, 16f)
        val list = LinearLayout(activity)
        list.orientation = LinearLayout.VERTICAL
        list.setBackgroundColor(Color.WHITE)
        list.setPadding(pad, pad, pad, pad)
        val popup = Dialog(activity)
        // The title bar has to be removed before setContentView, which is why this call comes
        // before the rows are built.
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE)
        for (placard in placards) {
            val row = TextView(activity)
            row.text = placard.title + "\n" + placard.summary
            row.setTextColor(Color.DKGRAY)
            row.setPadding(0, pad / 2, 0, pad / 2)
            row.setOnClickListener {
                val session = RKApplication.sessionManager!!
                // The id is added and saved only once, so tapping a placard again writes nothing.
                if (!session.placardsReadList.contains(placard.id)) {
                    session.placardsReadList.add(placard.id)
                    session.save()
                }
                // placardUrl is filled with the placard id, the user id and the version code, in
                // that order.
                Navigator.openWebPage(activity, String.format(ApiUrls.placardUrl, placard.id, ApiClient.userId, ApiClient.versionCode), true)
                dismiss()
            }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        popup.setContentView(list)
        // Keeping the dialog here lets isShowing and dismiss find it, and dismiss clears it again.
        dialog = popup
        popup.show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
