/*
 * Shows the protocol rows, marks the one matching the session's current protocol, and on a tap
 * stores that row's code in AppPrefs and redraws the list. saveProtocolChoice maps a row index to
 * a code and protocolIndex maps it back, so the two tables must stay in step. The selection is
 * read back from the session manager rather than from AppPrefs.
 */
package net.s17s.s17ray.view.secondary

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.data.AppPrefs
import net.s17s.s17ray.view.base.RKActivityBase

class RKProtocol3xActivity : RKActivityBase() {

    /**
     * Lookups are cached by id; getOrPut treats a null value as missing, so ids not found are
     * searched again on later calls.
     */
    private var viewCache: HashMap<Int, View?> = HashMap()

    /**
     * The snackbar appears only when there is no main activity or it has skipNodeCheck set; the
     * list is redrawn either way.
     */
    private val chooseProtocol = { rawChoice: Int ->
        saveProtocolChoice(rawChoice)

        val mainActivity = RKApplication.sessionManager!!.mainActivity
        if (mainActivity == null || mainActivity.skipNodeCheck) {
            showSnackbarRes(R.string.protocol_activity_selected_protocol_switched)
        }

        refreshProtocolList()
    }

    // Row index -> stored protocol code ("b" is the default)
    private fun saveProtocolChoice(rawChoice: Int) {
        // Row 2 and any unlisted index map to "b", e.g. row 3 gives "ts", which protocolIndex
        // turns back into 3.
        val protocolCode = when (rawChoice) {
            0 -> "f"
            3 -> "ts"
            1 -> "g"
            else -> "b"
        }
        AppPrefs.protocol = protocolCode
    }

    private fun refreshProtocolList() {
        // A missing session manager or protocol falls back to "b", which selects row 2.
        val selectedProtocolCode = RKApplication.sessionManager?.protocol ?: "b"
        val selectedRowIdx = protocolIndex(selectedProtocolCode)

        val selectList = findCachedView(R.id.protocol_select_list) as LinearLayout?
        val rows = selectList?.childCount ?: 0
        for (rowIdx in 0 until rows) {
            val row = (findCachedView(R.id.protocol_select_list) as LinearLayout?)
                ?.getChildAt(rowIdx) as LinearLayout

            (row.findViewWithTag<ImageView>("selected_icon"))
                .visibility =
                if (rowIdx == selectedRowIdx) View.VISIBLE else View.INVISIBLE


            val rowLabel = row.getChildAt(1) as TextView
            val originalLabel = rowLabel.text
            val rkProtocol = getString(R.string.select_protocol_title_rk)
            // The contains check keeps repeated refreshes from adding the prefix again.
            if (!originalLabel.contains(rkProtocol)) {
                rowLabel.text = rkProtocol + " : " + originalLabel
            }

            // Each listener captures its own rowIdx, and refreshing replaces the previous
            // listeners.
            row.setOnClickListener {
                chooseProtocol(rowIdx)
            }
        }
    }

    // Stored protocol code -> row index (unknown codes map to the "b" row)
    private fun protocolIndex(protocolCode: String) =
        when (protocolCode) {
            "f" ->  0
            "g" ->  1
            "ts" -> 3
            else -> 2
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_protocol_3x_select)

        (findCachedView(R.id.select_protocol_layout_title_back) as ImageButton)
            .setOnClickListener { finish() }

        refreshProtocolList()
    }

    fun findCachedView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) { findViewById(viewId) }
    }

}
