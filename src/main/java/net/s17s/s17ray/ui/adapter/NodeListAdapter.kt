/*
 * Feeds an expandable list with nodes grouped by country. setData rebuilds the groups from a flat
 * list, setCurrentNode records which id to mark, and bindNode fills each child row;
 * NodeListFragment uses bindNode for its flat lists too. The list view is captured while group
 * headers are drawn, so that collapseGroup can act on it later.
 */
package net.s17s.s17ray.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import net.s17s.s17ray.R
import net.s17s.s17ray.common.json.JsonKeys
import org.json.JSONObject

/** The account's nodes grouped by country ("country_name"), the current node checked. */
class NodeListAdapter : BaseExpandableListAdapter() {

    /**
     * Groups keep the order in which each country first appears, since groupBy keeps first-seen
     * order. Nodes without country_name are gathered under one header with an empty name.
     */
    private val groups = ArrayList<Pair<String, List<JSONObject>>>()
    private var currentId: String? = null
    private var listView: ExpandableListView? = null

    fun setCurrentNode(node: JSONObject?) {
        // The id is compared as a string with each child's id, and null clears the mark.
        currentId = node?.optString(JsonKeys.nodeIdKey())
    }

    fun setData(nodes: List<JSONObject>) {
        // This replaces all groups but does not notify the list, so the caller has to refresh it.
        groups.clear()
        nodes.groupBy { it.optString("country_name") }.forEach { (name, members) -> groups.add(name to members) }
    }

    fun getChildNode(group: Int, child: Int): JSONObject? = groups.getOrNull(group)?.second?.getOrNull(child)

    /**
     * False when there is no current node or the position is out of range.
     */
    fun isChildSelected(group: Int, child: Int): Boolean =
        currentId != null && getChildNode(group, child)?.optString(JsonKeys.nodeIdKey()) == currentId

    /** A node the account can use now: the server marks it "available". */
    fun isNodeValid(node: JSONObject): Boolean = node.optBoolean("available")

    fun collapseGroup(group: Int) {
        // Nothing happens until a group header has been drawn, because only getGroupView sets
        // listView.
        listView?.collapseGroup(group)
    }

    override fun getGroupCount(): Int = groups.size

    override fun getChildrenCount(group: Int): Int = groups[group].second.size

    override fun getGroup(group: Int): Any = groups[group].first

    override fun getChild(group: Int, child: Int): Any = groups[group].second[child]

    override fun getGroupId(group: Int): Long = group.toLong()

    override fun getChildId(group: Int, child: Int): Long = child.toLong()

    /**
     * Ids are plain positions, so they do not stay stable across setData.
     */
    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(group: Int, child: Int): Boolean = true

    override fun getGroupView(group: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        listView = parent as? ExpandableListView
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_node_group, parent, false)
        view.findViewById<TextView>(R.id.node_group_name).text = groups[group].first
        view.findViewById<TextView>(R.id.node_group_count).text = groups[group].second.size.toString()
        return view
    }

    override fun getChildView(group: Int, child: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_node, parent, false)
        bindNode(view, groups[group].second[child], isChildSelected(group, child))
        return view
    }

    companion object {
        /** Fills an item_node row: the name, VIP/load or unavailable, and the check of the current node. */
        fun bindNode(view: View, node: JSONObject, selected: Boolean) {
            val context = view.context
            view.findViewById<TextView>(R.id.node_name).text = node.optString(JsonKeys.nameKey())
            val load = context.getString(R.string.node_load, node.optInt("load"))
            // Unavailability wins over VIP: an unavailable VIP node shows only the unavailable
            // text. An available VIP node with load 40 shows the VIP label, a dot and the load
            // text for 40.
            view.findViewById<TextView>(R.id.node_info).text = when {
                !node.optBoolean("available") -> context.getString(R.string.node_unavailable)
                node.optBoolean("vip") -> context.getString(R.string.node_vip) + " · " + load
                else -> load
            }
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the mark
            // shows.
            view.findViewById<View>(R.id.node_selected).visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }
    }
}
