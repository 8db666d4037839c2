/*
 * Fills one node tab from its arguments and handles the choice of a node. The list is rebuilt each
 * time the view is created and drawn with the shared NodeListAdapter.bindNode. A tap stores the
 * node and the tab in the session and closes the node screen.
 */
package net.s17s.s17ray.ui.nodes

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import net.s17s.s17ray.R
import net.s17s.s17ray.RKApplication
import net.s17s.s17ray.common.json.JsonKeys
import net.s17s.s17ray.ui.adapter.NodeListAdapter
import net.s17s.s17ray.utils.EventTracker
import net.s17s.s17ray.utils.EventType
import org.json.JSONArray
import org.json.JSONObject

/**
 * One tab of RKNodesActivity: argument "type" 0 all nodes of "data" (the nodes JSON array),
 * 1 the server's recommended nodes, 2 the VIP nodes of "data". A tap makes the node the current one.
 */
class NodeListFragment : Fragment() {

    private val nodes = ArrayList<JSONObject>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing argument bundle means type 0, the full list.
        val type = arguments?.getInt("type") ?: 0
        nodes.clear()
        if (type == 1) {
            // Type 1 ignores "data" and reads the session's recommended nodes instead.
            nodes.addAll(RKApplication.sessionManager!!.recommendNodes)
        } else {
            // Missing or malformed data gives no nodes, so the list shows its empty view.
            val data = try { JSONArray(arguments?.getString("data")) } catch (e: Exception) { JSONArray() }
            for (i in 0 until data.length()) {
                val node = data.getJSONObject(i)
                if (type == 0 || node.optBoolean("vip")) nodes.add(node)
            }
        }
        val view = inflater.inflate(R.layout.fragment_node_list, container, false)
        val list = view.findViewById<ListView>(R.id.node_tab_list)
        list.emptyView = view.findViewById(R.id.node_tab_empty)
        list.adapter = NodeAdapter()
        list.setOnItemClickListener { _, _, position, _ ->
            val session = RKApplication.sessionManager!!
            session.saveNode(nodes[position])
            session.tabIndex = type
            EventTracker.sendEvent(EventType.HANDLE_NODETABS)
            // Finishing the host activity leaves the node screen with the new node already saved.
            activity.finish()
        }
        return view
    }

    private inner class NodeAdapter : BaseAdapter() {
        override fun getCount(): Int = nodes.size
        override fun getItem(position: Int): Any = nodes[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_node, parent, false)
            val node = nodes[position]
            // The check mark follows the session's current node id, so it shows the node that was
            // last saved.
            NodeListAdapter.bindNode(view, node, node.optString(JsonKeys.nodeIdKey()) == RKApplication.sessionManager!!.currentNode)
            return view
        }
    }
}
