/*
 * Carries the outcome of a producer creation, namely a status flag, a producer identifier and an
 * optional nested Description, as an immutable proto3 message. The companion ADAPTER converts it
 * to and from the wire format. The known field numbers are 1, 2 and 4, so a field 3 on the wire is
 * kept only as unknown bytes and written back out unchanged. The nested description is encoded and
 * decoded by Description.ADAPTER, and a null description means the field was absent.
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
import media.description.Description
import okio.ByteString

/**
* Response for a producer creation request.
 *
 */
public class ProducerCreateResponse(
  public val status: Boolean = false,
  public val producer_id: String = "",
  public val description: Description? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ProducerCreateResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * Without a builder type (Nothing), this always throws, so responses are created only through
   * the constructor.
   */
  override fun newBuilder(): Nothing = throw AssertionError()

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ProducerCreateResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (producer_id != other.producer_id) return false
    if (description != other.description) return false
    return true
  }

  /**
   * The result is cached in super.hashCode, and a null description adds 0. Because zero also means
   * "not computed", a hash that truly equals zero is recomputed on every call.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + producer_id.hashCode()
      result = result * 37 + (description?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    result += """producer_id=${sanitize(producer_id)}"""
    // A null description is left out of the text entirely, whereas status and producer_id are
    // always shown, even at their defaults.
    if (description != null) result += """description=$description"""
    return result.joinToString(prefix = "ProducerCreateResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    public val ADAPTER: ProtoAdapter<ProducerCreateResponse> = object : ProtoAdapter<ProducerCreateResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ProducerCreateResponse::class, 
      "type.googleapis.com/media.edge.ProducerCreateResponse", 
      Syntax.PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      public override fun decode(reader: ProtoReader): ProducerCreateResponse {
        var status: Boolean = false
        var producer_id: String = ""
        var description: Description? = null
        val unknownFields = reader.beginMessage()
        while (true) {
          // When a tag is repeated, the later value replaces the earlier one. This includes tag 4,
          // whose new Description replaces the old one rather than being merged with it.
          when (val tag = reader.nextTag()) {
            -1 -> break
            1 -> status = ProtoAdapter.BOOL.decode(reader)
            2 -> producer_id = ProtoAdapter.STRING.decode(reader)
            // Tag 3 is not listed here, so it falls through to readUnknownField along with any
            // other unrecognised tag.
            4 -> description = Description.ADAPTER.decode(reader)
            else -> { reader.readUnknownField(tag)
 }
          }
        }
        return ProducerCreateResponse(
          status = status,
          producer_id = producer_id,
          description = description,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // No field is marked for redaction, so the same instance is returned.
      public override fun redact(value: ProducerCreateResponse): ProducerCreateResponse = value

      // False, an empty string and a null description are all omitted. For example, status true
      // and producer_id "p1" encode as 2 bytes plus 4 bytes, and the nested message follows with
      // its own tag and length prefix.
      public override fun encode(writer: ProtoWriter, value: ProducerCreateResponse) {
        if (value.status != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.status)
        if (value.producer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.producer_id)
        if (value.description != null) Description.ADAPTER.encodeWithTag(writer, 4, value.description)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds the output from the back, so the fields are written in
      // descending order to produce the same bytes as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, value: ProducerCreateResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.description != null) Description.ADAPTER.encodeWithTag(writer, 4, value.description)
        if (value.producer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.producer_id)
        if (value.status != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.status)
      }

      // This mirrors the checks in encode exactly; if the two disagree, any length prefix computed
      // from this size would be wrong. The nested message size includes its tag and length prefix.
      public override fun encodedSize(value: ProducerCreateResponse): Int {
        var size = value.unknownFields.size 
        if (value.status != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.status)
        if (value.producer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.producer_id)
        if (value.description != null) size += Description.ADAPTER.encodedSizeWithTag(4, value.description)
        return size
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
