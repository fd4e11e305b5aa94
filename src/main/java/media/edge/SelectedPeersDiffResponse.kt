/*
 * Wraps a list of SelectedPeersDiffEntry values as a proto3 message and serializes it with a
 * ProtoAdapter that passes each element to the entry adapter. Each entry is written as its own
 * length-delimited field under tag 1. Decoding appends one entry for each tag 1 it meets, so list
 * order survives a round trip. An empty list writes no bytes beyond unknown fields.
 */
package media.edge

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.internal.immutableCopyOf
import okio.ByteString

public class SelectedPeersDiffResponse(
  entries: List<SelectedPeersDiffEntry> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SelectedPeersDiffResponse, Nothing>(ADAPTER, unknownFields) {
  /**
   * The constructor argument is not stored directly; the public list is whatever immutableCopyOf
   * returns for it.
   */
  public val entries: List<SelectedPeersDiffEntry> = immutableCopyOf("entries", entries)

  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SelectedPeersDiffResponse) return false
    if (unknownFields != other.unknownFields) return false
    // List equality compares entries element by element in order, so the same entries in a
    // different order are unequal.
    if (entries != other.entries) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result != 0) return result
    result = unknownFields.hashCode()
    result = result * 37 + entries.hashCode()
    super.hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out of the string, giving SelectedPeersDiffResponse{} for a message
    // with no entries.
    if (entries.isNotEmpty()) result += """entries=$entries"""
    return result.joinToString(prefix = "SelectedPeersDiffResponse{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SelectedPeersDiffResponse> = object :
        ProtoAdapter<SelectedPeersDiffResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      SelectedPeersDiffResponse::class, 
      "type.googleapis.com/media.edge.SelectedPeersDiffResponse", 
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      override fun encodedSize(value: SelectedPeersDiffResponse): Int {
        var size = value.unknownFields.size
        // asRepeated sums each entry's encoded size plus its key and length prefix; an empty list
        // adds 0.
        size += SelectedPeersDiffEntry.ADAPTER.asRepeated().encodedSizeWithTag(1, value.entries)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SelectedPeersDiffResponse) {
        SelectedPeersDiffEntry.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.entries)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SelectedPeersDiffResponse) {
        writer.writeBytes(value.unknownFields)
        SelectedPeersDiffEntry.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.entries)
      }

      override fun decode(reader: ProtoReader): SelectedPeersDiffResponse {
        val entries = mutableListOf<SelectedPeersDiffEntry>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag 1 holds one complete entry. ADAPTER.decode reads just that length-delimited
            // sub-message, and any unknown tags inside it stay with the entry.
            1 -> entries.add(SelectedPeersDiffEntry.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return SelectedPeersDiffResponse(
          entries = entries,
          unknownFields = unknownFields
        )
      }

      override fun redact(`value`: SelectedPeersDiffResponse): SelectedPeersDiffResponse =
          error("Cannot redact this message.")
    }

    
    private const val serialVersionUID: Long = 0L
  }
}
