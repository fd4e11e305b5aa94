/*
 * Represents a proto3 message with no declared fields, together with its Wire adapter. Every tag
 * read during decoding is treated as unknown and kept as raw bytes. Those bytes are all that
 * encoding writes and all that equality and hashing compare. An instance built with defaults
 * therefore encodes to zero bytes.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

public class PeerJoinCompleteRequest(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PeerJoinCompleteRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PeerJoinCompleteRequest) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash is not cached, unlike in messages with fields; hashing the unknown bytes is the whole
   * computation.
   */
  public override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Constant text, so unknown bytes never show up here.
   */
  public override fun toString(): String = "PeerJoinCompleteRequest{}"

  public companion object {
    public val ADAPTER: ProtoAdapter<PeerJoinCompleteRequest> = object :
        ProtoAdapter<PeerJoinCompleteRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      PeerJoinCompleteRequest::class, 
      "type.googleapis.com/media.edge.PeerJoinCompleteRequest",
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      public override fun encodedSize(`value`: PeerJoinCompleteRequest): Int {
        var size = value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: PeerJoinCompleteRequest) {
        // The output is exactly the stored unknown bytes.
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: PeerJoinCompleteRequest) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): PeerJoinCompleteRequest {
        // Passing readUnknownField for every tag routes all input into the returned unknown bytes.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return PeerJoinCompleteRequest(
          unknownFields = unknownFields
        )
      }

      // Redaction leaves an empty message, since the unknown bytes are its only content.
      public override fun redact(`value`: PeerJoinCompleteRequest): PeerJoinCompleteRequest =
          PeerJoinCompleteRequest(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
