/*
 * Carries one participant identifier in a proto3 message and supplies the Wire adapter that sizes,
 * writes, reads and redacts it. Decoding fills participant_id from tag 1 and stores the bytes of
 * any other tag as unknownFields. Those bytes are included by equals, hashCode and both encode
 * paths, so unrecognised data passes through intact. An empty identifier is left out of the output
 * and decodes back as empty, so the two cases cannot be told apart.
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

public class KickPeerRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "participantId",
  )
  public val participant_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<KickPeerRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is KickPeerRequest) return false
    // Unknown bytes take part in equality, so two requests with the same participant_id differ if
    // only one of them carried extra fields.
    if (unknownFields != other.unknownFields) return false
    if (participant_id != other.participant_id) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + participant_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Lists participant_id even when it is empty, although encode leaves an empty value out.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """participant_id=${sanitize(participant_id)}"""
    return result.joinToString(prefix = "KickPeerRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    public val ADAPTER: ProtoAdapter<KickPeerRequest> = object : ProtoAdapter<KickPeerRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      KickPeerRequest::class, 
      "type.googleapis.com/media.edge.KickPeerRequest",
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      public override fun encodedSize(`value`: KickPeerRequest): Int {
        var size = value.unknownFields.size
        if (value.participant_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.participant_id)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: KickPeerRequest) {
        if (value.participant_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.participant_id)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end. Unknown bytes are written first here so
      // they land after the field, giving the same byte order as the forward encode above.
      public override fun encode(writer: ReverseProtoWriter, `value`: KickPeerRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.participant_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.participant_id)
      }

      public override fun decode(reader: ProtoReader): KickPeerRequest {
        var participant_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> participant_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return KickPeerRequest(
          participant_id = participant_id,
          unknownFields = unknownFields
        )
      }

      // Drops the unknown bytes but keeps participant_id unchanged, since its WireField annotation
      // carries no redaction flag.
      public override fun redact(`value`: KickPeerRequest): KickPeerRequest = KickPeerRequest(
        participant_id = value.participant_id,
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serial version, used when the message goes through Java serialization.
     */
    private const val serialVersionUID: Long = 0L
  }
}
