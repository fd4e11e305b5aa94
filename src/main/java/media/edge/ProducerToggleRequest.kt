/*
 * Holds a producer identifier and a pause flag as an immutable proto3 message, and converts it
 * through the companion ADAPTER. Decode fills in fields 1 and 2 and collects every other tag as
 * unknown bytes. The encoders write only the fields that differ from their defaults, then the
 * collected unknown bytes, which keeps unrecognised data through a decode and re-encode. Equality
 * and the cached hash cover both fields and the unknown bytes.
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
 * Request to toggle producer pause state.
 */
public class ProducerToggleRequest(
  public val producer_id: String = "",
  public val pause: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ProducerToggleRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * The builder type is Nothing, so this always throws; use the constructor with named arguments
   * to make an instance.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProducerToggleRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (producer_id != other.producer_id) return false
    if (pause != other.pause) return false
    return true
  }

  /**
   * The first call stores the hash in super.hashCode. It is built from the unknown fields, then
   * multiplied by 37 before each field's hash is added. A result of zero is recalculated each
   * time, since zero marks an empty cache.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + producer_id.hashCode()
      result = result * 37 + pause.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // The id is passed through sanitize before it goes into the text, while the Boolean is printed
    // as is.
    result += """producer_id=${sanitize(producer_id)}"""
    result += """pause=$pause"""
    return result.joinToString(prefix = "ProducerToggleRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    public val ADAPTER: ProtoAdapter<ProducerToggleRequest> = object : ProtoAdapter<ProducerToggleRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ProducerToggleRequest::class, 
      "type.googleapis.com/media.edge.ProducerToggleRequest", 
      Syntax.PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      public override fun decode(reader: ProtoReader): ProducerToggleRequest {
        var producer_id: String = ""
        var pause: Boolean = false
        val unknownFields = reader.beginMessage()
        while (true) {
          // A tag of -1 signals the end of this message. Unrecognised tags are kept by
          // readUnknownField so they can be written back later.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> producer_id = ProtoAdapter.STRING.decode(reader)
            2 -> pause = ProtoAdapter.BOOL.decode(reader)
            else -> { reader.readUnknownField(tag)
 }
          }
        }
        return ProducerToggleRequest(
          producer_id = producer_id,
          pause = pause,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // No field needs redaction, so this is the identity.
      public override fun redact(value: ProducerToggleRequest): ProducerToggleRequest = value

      public override fun encode(writer: ProtoWriter, value: ProducerToggleRequest) {
        // An empty id and a false pause are skipped, matching proto3 defaults. For example, an
        // empty id with pause true encodes as just the 2 bytes for field 2.
        if (value.producer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.producer_id)
        if (value.pause != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.pause)
        writer.writeBytes(value.unknownFields)
      }

      // The writer fills from the end of its buffer, so this runs in the reverse of the forward
      // order and produces the same final bytes.
      public override fun encode(writer: ReverseProtoWriter, value: ProducerToggleRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.pause != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.pause)
        if (value.producer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.producer_id)
      }

      // The size checks must stay identical to those in encode. An empty id with pause false gives
      // a size equal to unknownFields.size alone.
      public override fun encodedSize(value: ProducerToggleRequest): Int {
        var size = value.unknownFields.size 
        if (value.producer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.producer_id)
        if (value.pause != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.pause)
        return size
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
