/*
 * Pairs an account id with the ids of nodes that failed; checkedNodes starts empty and can be
 * appended to.
 */
package net.s17s.s17ray.core

/** A shared account of the free version: its id, the nodes tried with it, and those that failed. */
class NodeAccount(val id: String, val failedNodes: List<String>) {
    val checkedNodes: MutableList<String?> = ArrayList()
}
