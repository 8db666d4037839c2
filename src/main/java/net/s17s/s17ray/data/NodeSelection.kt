/*
 * Holds a filtered node list with its country and tag keys and a mutable cursor.
 */
package net.s17s.s17ray.data

import org.json.JSONObject

/** The nodes of a country and tag the main screen goes through one after another; [index] is the one in use. */
class NodeSelection(val countryCode: String, val tagName: String, val nodes: List<JSONObject>) {
    var index = 0
}
