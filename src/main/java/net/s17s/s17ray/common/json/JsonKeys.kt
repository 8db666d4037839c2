/*
 * Gives the field names used to read a node's name and id from the server's JSON.
 */
package net.s17s.s17ray.common.json

/** Keys of the server's node JSON. */
object JsonKeys {

    fun nameKey(): String = "name"

    fun nodeIdKey(): String = "id"
}
