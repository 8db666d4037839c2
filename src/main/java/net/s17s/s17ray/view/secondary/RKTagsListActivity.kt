/*
 * Lets the user pick one tag, or none, from two grids and hands the choice back to the caller.
 * Free tags come from getTags(1) and VIP tags from getTags(2). The incoming "selectedTag" extra is
 * matched by id to a grid position and stored in selectedIndex as offset plus position, which
 * selectTag decodes so that at most one adapter shows a selection. Tapping a grid item or the
 * "none" row calls selectTag, which returns the result and finishes; the first call in onCreate
 * passes close=false so it only highlights.
 */
package net.s17s.s17ray.view.secondary

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.ui.adapter.TagListAdapter
import net.s17s.s17ray.data.Tag
import net.s17s.s17ray.view.base.RKActivityBase

class RKTagsListActivity : RKActivityBase() {
    // Offsets that tell VIP and free tag positions apart in selectedIndex
    private val vipOffset = 200000
    private val freeOffset = 100000

    private var freeTags: List<Tag> = java.util.ArrayList()
    private var vipTags: List<Tag> = java.util.ArrayList()
    private var freeAdapter: TagListAdapter? = null
    private var vipAdapter: TagListAdapter? = null

    private var selectedTag: Tag?= null
    private var selectedIndex: Int = -1

    /**
     * Decodes the combined index: -1 clears both grids, values at or above vipOffset select in the
     * VIP grid, and anything else is taken as a free position. For example, 200003 selects VIP
     * position 3 and clears the free grid, and 100002 selects free position 2.
     */
    private fun selectTag(position: Int, close: Boolean = true) {
        selectedIndex = position
        if (position == -1){
            vipAdapter?.setSelectedPosition(-1)
            freeAdapter?.setSelectedPosition(-1)
        } else if (selectedIndex - vipOffset >= 0) {
            vipAdapter?.setSelectedPosition(selectedIndex - vipOffset)
            freeAdapter?.setSelectedPosition(-1)
        } else {
            vipAdapter?.setSelectedPosition(-1)
            freeAdapter?.setSelectedPosition(selectedIndex - freeOffset)
        }
        if (close) {
            // With close set, the same decoding picks the Tag object; -1 gives null, which is sent
            // back as an empty string.
            val tag : Tag? = if (selectedIndex - vipOffset >= 0) {
                vipTags[selectedIndex - vipOffset]
            } else if (selectedIndex > 0){
                freeTags[selectedIndex - freeOffset]
            } else null
            val data = Intent()
            data.putExtra("selectedTag", tag?.toString() ?: "")
            // The caller reads result code 10015 and the "selectedTag" extra, which holds the
            // tag's toString form.
            setResult(10015, data)
            finish()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.select2x_layout_tag)
        val tagString = intent.getStringExtra("selectedTag")
        selectedTag = Tag.parse(tagString)

        findViewById<ImageButton>(R.id.select2x_layout_title_back).setOnClickListener{
            finish()
        }
        freeTags = RKApplication.sessionManager!!.getTags(1)
        vipTags = RKApplication.sessionManager!!.getTags(2)
        findViewById<LinearLayout>(R.id.free_tag_title)?.visibility = if (freeTags.size <= 0) {
            View.GONE
        } else {
            View.VISIBLE
        }

        findViewById<LinearLayout>(R.id.vip_tag_title)?.visibility = if (vipTags.size <= 0) {
            View.GONE
        } else {
            View.VISIBLE
        }

        freeAdapter = TagListAdapter(this, R.layout.select2x_layout_tag_item, freeTags)
        vipAdapter = TagListAdapter(this, R.layout.select2x_layout_tag_item, vipTags)

        // Matching is by id inside lists that contain the tag. The VIP check runs second, so a tag
        // found in both lists ends up with its VIP position. With no match, selectedIndex stays -1
        // and the "none" row is treated as selected.
        selectedTag?.let{selected ->
            if (freeTags.contains(selected)) {
                freeTags.forEachIndexed { index, tag ->
                    if (tag.id == selected.id){
                        selectedIndex = freeOffset + index
                    }
                }
            }
            if (vipTags.contains(selected)) {
                vipTags.forEachIndexed { index, tag ->
                    if (tag.id == selected.id){
                        selectedIndex = vipOffset + index
                    }
                }
            }
        }
        selectTag(selectedIndex, false)

        findViewById<RKTagsGridView>(R.id.tags_free_list).apply {
            setAdapter(freeAdapter)
            // Grid positions are shifted by freeOffset so selectTag can tell the grids apart, e.g.
            // free position 4 becomes 100004.
            setOnItemClickListener { _, _, position, _ ->
                selectTag(position + freeOffset)
            }
        }

        findViewById<RKTagsGridView>(R.id.tags_vip_list).apply {
            setAdapter(vipAdapter)
            setOnItemClickListener { _, _, position, _ ->
                selectTag(position + vipOffset)
            }
        }



        // The focusable property that takes FOCUSABLE_AUTO exists only from API 26 (O), so older
        // devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<TextView>(R.id.test_scrollTop)?.focusable = View.FOCUSABLE_AUTO
        }
        findViewById<TextView>(R.id.test_scrollTop)?.isFocusableInTouchMode = true
        findViewById<TextView>(R.id.test_scrollTop)?.requestFocus()

        val tagNone = findViewById<LinearLayout>(R.id.tag_select_none)
        val tagNoneTitle = tagNone.findViewById<TextView>(R.id.tag_title)
        // The "none" row's highlight is set once here from the initial selection; tapping that row
        // returns an empty "selectedTag".
        if (selectedIndex == -1) {
            tagNone.setBackgroundColor(Color.parseColor("#EAF0FC"))
            tagNoneTitle.setTextColor(resources.getColor(R.color.colorPrimary))
        } else {
            tagNone.setBackgroundColor(Color.TRANSPARENT)
            tagNoneTitle.setTextColor(Color.BLACK)
        }
        tagNone.setOnClickListener {
            selectTag(-1)
        }
    }
}
