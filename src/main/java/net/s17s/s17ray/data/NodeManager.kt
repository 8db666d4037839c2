/*
 * Reads the kept lite node from AppPrefs and removes it when it does not parse or fails isUsable;
 * a missing key leaves nothing to do.
 */
package net.s17s.s17ray.data

/** The lite-mode (RKApplication.isUiFlag) nodes; the node in use is kept in AppPrefs as "lite_node" (a node JSON). */
object NodeManager {

    fun currentNode(): NodeInfo? = NodeInfo.parse(AppPrefs.getString("lite_node"))

    /** Drops a kept node that has no usable address, so that the next config brings a new one. */
    fun restore() {
        val kept = AppPrefs.getString("lite_node") ?: return
        if (NodeInfo.parse(kept)?.isUsable() != true) AppPrefs.putString("lite_node", null)
    }
}
