/*
 * Wraps an optional nested participant message of type RecorderType in a proto3 message and
 * provides the Wire adapter that serialises it. Unlike a string field, this field counts as absent
 * when it is null rather than when it is empty. Every method checks for null and delegates the
 * nested bytes to RecorderType.ADAPTER. Unrecognised fields are kept in unknownFields through
 * decode, encode, equals and hashCode, and are dropped only by redact.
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
import okio.ByteString

@Suppress("FINITE_BOUNDS_VIOLATION_IN_JAVA")
public class PeerJoinBroadcastResponse(
  @field:WireField(
    tag = 1,
    adapter = "media.edge.RecorderType#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "participant",
  )
  public val participant: RecorderType? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PeerJoinBroadcastResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PeerJoinBroadcastResponse) return false
    if (unknownFields != other.unknownFields) return false
    // Compares the nested messages with their own equals, so two distinct but equal participants
    // match.
    if (participant != other.participant) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // A null participant contributes 0, giving just unknownHash * 37 for a message without one.
      result = result * 37 + (participant?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // The participant is left out entirely when null, so an empty message prints as
    // PeerJoinBroadcastResponse{}.
    if (participant != null) result += """participant=$participant"""
    return result.joinToString(prefix = "PeerJoinBroadcastResponse{", separator = ", ", postfix =
        "}")
  }

  public companion object {
    public val ADAPTER: ProtoAdapter<PeerJoinBroadcastResponse> = object :
        ProtoAdapter<PeerJoinBroadcastResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      PeerJoinBroadcastResponse::class, 
      "type.googleapis.com/media.edge.PeerJoinBroadcastResponse",
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      public override fun encodedSize(`value`: PeerJoinBroadcastResponse): Int {
        var size = value.unknownFields.size
        // Any non-null participant is counted, even one that encodes to zero bytes, because the
        // check is on null rather than on content. The tag and length prefix are added around the
        // nested size.
        if (value.participant != null) size += RecorderType.ADAPTER.encodedSizeWithTag(1,
            value.participant)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PeerJoinBroadcastResponse) {
        if (value.participant != null) RecorderType.ADAPTER.encodeWithTag(writer, 1,
            value.participant)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PeerJoinBroadcastResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.participant != null) RecorderType.ADAPTER.encodeWithTag(writer, 1,
            value.participant)
      }

      public override fun decode(reader: ProtoReader): PeerJoinBroadcastResponse {
        var participant: RecorderType? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Decodes the nested message from its length-delimited block. A repeated tag 1
            // replaces the earlier participant.
            1 -> participant = RecorderType.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PeerJoinBroadcastResponse(
          participant = participant,
          unknownFields = unknownFields
        )
      }

      public override fun redact(`value`: PeerJoinBroadcastResponse): PeerJoinBroadcastResponse =
          PeerJoinBroadcastResponse(
        participant = value.participant?.let(RecorderType.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
