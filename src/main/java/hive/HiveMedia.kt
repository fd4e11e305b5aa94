package hive

import webrtc.MediaKind
import webrtc.RtpTransceiverDirection

/** What to consume: a peer's producer, paused or not, with its app data (screen share or not). */
data class HiveConsumerOptions(
    val id: String?,
    val producerId: String,
    val peerId: String,
    val kind: MediaKind,
    val paused: Boolean,
    val appData: Map<String, Any>,
)

/** A media transport of the edge media room. */
interface HiveTransport {
    val id: String
    val direction: RtpTransceiverDirection
    fun close()
}

/** A consumer the media room made for this client. */
interface HiveConsumer {
    val id: String
    val producerId: String
    val kind: MediaKind
    val paused: Boolean
}

/** Something the media layer tells the controller: "rejoin" or "reconnect_transport", with its payload. */
class HiveInternalEvent(val name: String, val payload: Any?)

/** The media room's peers. */
interface HivePeers {
    fun hasPermission(): Boolean
    fun isActive(peerId: String): Boolean
}
