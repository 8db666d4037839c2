/*
 * A tag travels as JSON text: toString writes the four fields under the same keys parse reads, so
 * a tag written out and parsed again comes back equal.
 */
package net.s17s.s17ray.data

import net.s17s.s17ray.utils.ThreadUtils
import org.json.JSONObject

/** A node tag (e.g. a streaming service) the region list filters countries by; [name] is its key, [label] what shows. */
data class Tag(val id: Int, val name: String, val label: String, val imageUrl: String) {

    /** The JSON that [parse] reads back; it travels in the "selectedTag" extra and in the session. */
    override fun toString(): String =
        JSONObject().put("id", id).put("name", name).put("label", label).put("image_url", imageUrl).toString()

    companion object {
        /** Reads a tag of the server's JSON (id, name, label, image_url); null when the text is none. */
        fun parse(json: String?): Tag? {
            val tag = ThreadUtils.parseJsonObject(json) ?: return null
            // Without an id no tag is made. The other keys are optional, and optString gives an
            // empty string for any that are missing.
            if (!tag.has("id")) return null
            return Tag(tag.getInt("id"), tag.optString("name"), tag.optString("label"), tag.optString("image_url"))
        }
    }
}
