package frames

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * One binary frame of the edge socket: the event id, the message id that pairs a request with its
 * reply ("<peerId>-xxxxx"), and the payload bytes, if any. The server stand-in uses the same codec.
 */
class SocketFrame(val type: Int, val peerId: String, val payload: Payload?) {

    class Payload(private val data: ByteArray) {
        fun bytes(): ByteArray = data
    }

    constructor(type: Int, peerId: String, data: ByteArray?) : this(type, peerId, data?.let { Payload(it) })

    /** Event id (4 bytes), message id (UTF), a presence byte, then the payload to the end. */
    fun encode(): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(type)
            out.writeUTF(peerId)
            out.writeBoolean(payload != null)
            payload?.let { out.write(it.bytes()) }
        }
        return bytes.toByteArray()
    }

    companion object {
        fun decode(bytes: ByteArray): SocketFrame {
            val input = DataInputStream(ByteArrayInputStream(bytes))
            val type = input.readInt()
            val id = input.readUTF()
            val data = if (input.readBoolean()) input.readBytes() else null
            return SocketFrame(type, id, data)
        }
    }
}
