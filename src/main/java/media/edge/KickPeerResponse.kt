/*
 * Holds a status string in a proto3 message and pairs it with a Wire adapter for encoding,
 * decoding, size calculation and redaction. All of that work goes through the companion ADAPTER,
 * which the constructor hands to the Message base class. The instance itself only stores status
 * and the raw bytes of fields it did not understand, and equality and hashing cover both.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * The default arguments make KickPeerResponse() the empty message, which encodes to zero bytes.
 */
public class KickPeerResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "status",
  )
  public val status: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<KickPeerResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError, because this message has no builder type.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is KickPeerResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Combines the two hashes as unknownHash * 37 + statusHash; for example, hashes 2 and 5 give
      // 2 * 37 + 5 = 79.
      result = result * 37 + status.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=${sanitize(status)}"""
    return result.joinToString(prefix = "KickPeerResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    /**
     * LENGTH_DELIMITED means a message that embeds this one writes it as a length-prefixed block
     * of bytes. The type URL identifies the message when it is packed inside a
     * google.protobuf.Any.
     */
    public val ADAPTER: ProtoAdapter<KickPeerResponse> = object : ProtoAdapter<KickPeerResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      KickPeerResponse::class, 
      "type.googleapis.com/media.edge.KickPeerResponse",
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      public override fun encodedSize(`value`: KickPeerResponse): Int {
        var size = value.unknownFields.size
        if (value.status != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.status)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: KickPeerResponse) {
        // In forward order the known field is written first, then the unknown bytes are appended
        // unchanged.
        if (value.status != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.status)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: KickPeerResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.status != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.status)
      }

      public override fun decode(reader: ProtoReader): KickPeerResponse {
        // Decoding starts from the proto3 default, so input with no tag 1 yields an empty status.
        var status: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> status = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return KickPeerResponse(
          status = status,
          unknownFields = unknownFields
        )
      }

      public override fun redact(`value`: KickPeerResponse): KickPeerResponse = KickPeerResponse(
        status = value.status,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
