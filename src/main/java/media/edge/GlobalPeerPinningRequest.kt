/*
 * Defines a proto3 message holding one participant_id string, with a ProtoAdapter that converts it
 * to and from protobuf bytes. Encoding skips the field when it is empty, and decoding starts from
 * empty, so an empty id and a missing field read back alike. Bytes under tags the adapter does not
 * know are kept in unknownFields, written back out on encode, and counted by equals and hashCode.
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

public class GlobalPeerPinningRequest(
  public val participant_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GlobalPeerPinningRequest, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GlobalPeerPinningRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (participant_id != other.participant_id) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, with 0 meaning not yet computed, so a message whose
    // hash really is 0 is recomputed on each call.
    var result = super.hashCode
    if (result != 0) return result
    result = unknownFields.hashCode()
    result = result * 37 + participant_id.hashCode()
    super.hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """participant_id=${sanitize(participant_id)}"""
    return result.joinToString(prefix = "GlobalPeerPinningRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GlobalPeerPinningRequest> = object :
        ProtoAdapter<GlobalPeerPinningRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      GlobalPeerPinningRequest::class, 
      "type.googleapis.com/media.edge.GlobalPeerPinningRequest", 
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      override fun encodedSize(value: GlobalPeerPinningRequest): Int {
        var size = value.unknownFields.size
        // The size must follow the same skip rule as encode. For participant_id "abc" this adds 5
        // bytes: one key byte for tag 1, one length byte and three UTF-8 bytes.
        if (value.participant_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.participant_id)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GlobalPeerPinningRequest) {
        if (value.participant_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.participant_id)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GlobalPeerPinningRequest) {
        // The reverse writer fills its buffer from the end, so unknown fields go in first and
        // known fields follow in descending tag order. The finished bytes then come out in the
        // same order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.participant_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.participant_id)
      }

      override fun decode(reader: ProtoReader): GlobalPeerPinningRequest {
        var participant_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> participant_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GlobalPeerPinningRequest(
          participant_id = participant_id,
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: GlobalPeerPinningRequest): GlobalPeerPinningRequest = error("Cannot redact this message.")
    }

    
    private const val serialVersionUID: Long = 0L
  }
}
