/*
 * Holds a peer_id string and an int32 priority as a proto3 message, paired with a ProtoAdapter for
 * protobuf encoding and decoding. Both fields follow the proto3 default rule: an empty id or zero
 * priority is left out of the encoding and comes back as the same default on decode.
 * SelectedPeersDiffResponse reads and writes lists of these through this adapter, so changing the
 * tag numbers here also changes that message's bytes.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * Individual peer entry within a [SelectedPeersDiffResponse].
 */
public class SelectedPeersDiffEntry(
  public val peer_id: String = "",
  public val priority: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SelectedPeersDiffEntry, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SelectedPeersDiffEntry) return false
    if (unknownFields != other.unknownFields) return false
    if (peer_id != other.peer_id) return false
    if (priority != other.priority) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // A cached 0 means the hash has not been computed yet, so a message whose computed hash is 0
    // is recomputed on each call.
    if (result != 0) return result
    result = unknownFields.hashCode()
    result = result * 37 + peer_id.hashCode()
    result = result * 37 + priority.hashCode()
    super.hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """peer_id=${sanitize(peer_id)}"""
    result += """priority=$priority"""
    return result.joinToString(prefix = "SelectedPeersDiffEntry{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SelectedPeersDiffEntry> = object :
        ProtoAdapter<SelectedPeersDiffEntry>(
      FieldEncoding.LENGTH_DELIMITED, 
      SelectedPeersDiffEntry::class, 
      "type.googleapis.com/media.edge.SelectedPeersDiffEntry", 
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      override fun encodedSize(value: SelectedPeersDiffEntry): Int {
        var size = value.unknownFields.size
        if (value.peer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.peer_id)
        // INT32 uses a plain varint, so a negative priority sign-extends to 10 bytes. Priority -1
        // adds 11 bytes with its key, while priority 300 adds 3.
        if (value.priority != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.priority)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SelectedPeersDiffEntry) {
        if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.peer_id)
        if (value.priority != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.priority)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SelectedPeersDiffEntry) {
        writer.writeBytes(value.unknownFields)
        // Fields are reversed relative to the forward encode, with priority written before
        // peer_id, because the reverse writer builds output back to front.
        if (value.priority != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.priority)
        if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.peer_id)
      }

      override fun decode(reader: ProtoReader): SelectedPeersDiffEntry {
        var peer_id: String = ""
        var priority: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> peer_id = ProtoAdapter.STRING.decode(reader)
            // If tag 2 appears more than once, the last decoded value wins.
            2 -> priority = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SelectedPeersDiffEntry(
          peer_id = peer_id,
          priority = priority,
          unknownFields = unknownFields
        )
      }

      // Any call throws, so this message cannot be passed through redaction.
      override fun redact(`value`: SelectedPeersDiffEntry): SelectedPeersDiffEntry = error("Cannot redact this message.")
    }

    
    private const val serialVersionUID: Long = 0L
  }
}
