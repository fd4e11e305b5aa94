/*
 * Pairs a peer id with an integer priority; equality compares both.
 */
package controllers

data class PeerWithPriority(val peerId: String, val priority: Int)
