/*
 * Holds a consumer identifier and a pause flag as an immutable proto3 message, and converts it to
 * and from the protobuf wire format through the companion ADAPTER. Decoding reads tags until the
 * message ends and keeps the last value seen for each known field. Any other field is carried
 * through as unknownFields. Both encoders and encodedSize skip fields left at their defaults and
 * then add those unknown bytes, so decoding and re-encoding keeps fields this class does not know.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
* Request to toggle consumer pause state.
 *
 */
public class ConsumerToggleRequest(
  public val consumer_id: String = "",
  public val pause: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ConsumerToggleRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * There is no builder type here, because the second type argument is Nothing, so this call
   * always throws; create instances with the constructor instead.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  /**
   * Unknown fields count toward equality, so two requests with the same id and flag are still
   * unequal if they carried different unrecognised fields.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ConsumerToggleRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (consumer_id != other.consumer_id) return false
    if (pause != other.pause) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode
    // A cached value of zero means the hash has not been computed yet, so a message whose hash
    // really comes to zero recomputes it on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + consumer_id.hashCode()
      result = result * 37 + pause.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """consumer_id=${sanitize(consumer_id)}"""
    result += """pause=$pause"""
    return result.joinToString(prefix = "ConsumerToggleRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    public val ADAPTER: ProtoAdapter<ConsumerToggleRequest> = object : ProtoAdapter<ConsumerToggleRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ConsumerToggleRequest::class, 
      "type.googleapis.com/media.edge.ConsumerToggleRequest", 
      Syntax.PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      public override fun decode(reader: ProtoReader): ConsumerToggleRequest {
        var consumer_id: String = ""
        var pause: Boolean = false
        // The token from beginMessage must be passed to endMessageAndGetUnknownFields, which
        // closes this message and returns the bytes that readUnknownField kept.
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> consumer_id = ProtoAdapter.STRING.decode(reader)
            2 -> pause = ProtoAdapter.BOOL.decode(reader)
            else -> { reader.readUnknownField(tag)
 }
          }
        }
        return ConsumerToggleRequest(
          consumer_id = consumer_id,
          pause = pause,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Neither field is marked for redaction, so the message is returned unchanged.
      public override fun redact(value: ConsumerToggleRequest): ConsumerToggleRequest = value

      public override fun encode(writer: ProtoWriter, value: ConsumerToggleRequest) {
        // Proto3 defaults are not written: an empty id and false are left out, and decode restores
        // them from its starting values. For example, consumer_id "abc" takes 5 bytes (tag,
        // length, three characters) and pause true takes 2.
        if (value.consumer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.consumer_id)
        if (value.pause != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.pause)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so the steps run in the opposite order
      // to give the same byte layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, value: ConsumerToggleRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.pause != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.pause)
        if (value.consumer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.consumer_id)
      }

      // This must agree with encode field by field, using the same default checks, because callers
      // rely on it for length prefixes.
      public override fun encodedSize(value: ConsumerToggleRequest): Int {
        var size = value.unknownFields.size 
        if (value.consumer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.consumer_id)
        if (value.pause != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.pause)
        return size
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
