/*
 * A single flag, volatile so that other threads see writes at once.
 */
package net.s17s.s17ray.data

/** The main screen's node state; dirty once the network changed under it. */
class NodeState {
    @Volatile
    var isDirty = false
}
