/*
 * Pairs a peer id with an integer priority as an immutable value.
 */
package participants

data class PeerPriorityObject(val peerId: String, val priority: Int)
