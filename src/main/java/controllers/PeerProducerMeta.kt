/*
 * Describes a peer's producer; only the paused flag can change.
 */
package controllers

data class PeerProducerMeta(val producerId: String, val kind: String, var paused: Boolean,
                                    val screenShare: Boolean, val  peerId: String)
