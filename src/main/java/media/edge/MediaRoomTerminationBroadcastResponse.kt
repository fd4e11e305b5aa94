/*
 * Models a proto3 message whose only field is a reason string, with a Wire adapter that converts
 * it to and from protobuf bytes. Construction stores the reason and any unrecognised field bytes.
 * The companion ADAPTER computes the size, writes the field followed by those bytes, reads them
 * back, and builds redacted copies. Because the field uses proto3 identity omission, an empty
 * reason produces no bytes for tag 1.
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

@Suppress("FINITE_BOUNDS_VIOLATION_IN_JAVA")
public class MediaRoomTerminationBroadcastResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "reason",
  )
  public val reason: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MediaRoomTerminationBroadcastResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin and throws AssertionError if reached, since this message has no builder.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MediaRoomTerminationBroadcastResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (reason != other.reason) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Once the hash is stored, later calls return it without rehashing reason. This cache stays
      // valid because both String and ByteString are immutable.
      result = result * 37 + reason.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // The reason is passed through sanitize before it is embedded, and it appears even when empty.
    result += """reason=${sanitize(reason)}"""
    return result.joinToString(prefix =
        "MediaRoomTerminationBroadcastResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    public val ADAPTER: ProtoAdapter<MediaRoomTerminationBroadcastResponse> = object :
        ProtoAdapter<MediaRoomTerminationBroadcastResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      MediaRoomTerminationBroadcastResponse::class, 
      "type.googleapis.com/media.edge.MediaRoomTerminationBroadcastResponse",
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      public override fun encodedSize(`value`: MediaRoomTerminationBroadcastResponse): Int {
        var size = value.unknownFields.size
        // encodedSizeWithTag counts the tag, the length varint and the UTF-8 bytes of reason.
        if (value.reason != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.reason)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: MediaRoomTerminationBroadcastResponse) {
        if (value.reason != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.reason)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter,
          `value`: MediaRoomTerminationBroadcastResponse) {
        writer.writeBytes(value.unknownFields)
        // The field is written after the unknown bytes because this writer builds its output back
        // to front.
        if (value.reason != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.reason)
      }

      public override fun decode(reader: ProtoReader): MediaRoomTerminationBroadcastResponse {
        var reason: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 overwrites earlier values, so the last reason read is the one kept.
            1 -> reason = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return MediaRoomTerminationBroadcastResponse(
          reason = reason,
          unknownFields = unknownFields
        )
      }

      // Returns a copy with the unknown bytes removed and reason kept as is.
      public override fun redact(`value`: MediaRoomTerminationBroadcastResponse):
          MediaRoomTerminationBroadcastResponse = MediaRoomTerminationBroadcastResponse(
        reason = value.reason,
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
