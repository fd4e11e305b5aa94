/*
 * Serializable holder for one optional ssrc integer, defaulting to null when omitted.
 */
package inbound

import kotlinx.serialization.Serializable

@Serializable
class Rtx(
    val ssrc: Int? = null,
)
