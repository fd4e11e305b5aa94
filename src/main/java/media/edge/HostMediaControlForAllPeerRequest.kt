/*
 * Defines a proto3 message of three on/off flags for audio, video and screen sharing, with a
 * ProtoAdapter that writes it to and reads it from protobuf bytes. Each flag is written only when
 * true, so an all-false message encodes to nothing beyond any unknown fields it carries. Decoding
 * starts every flag at false and overwrites it for each matching tag, so absent tags read as false
 * and a repeated tag keeps the last value seen. Fields under tags other than 1 to 3 are kept in
 * unknownFields and take part in equality and hashing.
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

public class HostMediaControlForAllPeerRequest(
  public val audio: Boolean = false,
  public val video: Boolean = false,
  @get:JvmName("screenShare")
  public val screen_share: Boolean = false,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<HostMediaControlForAllPeerRequest, Nothing>(ADAPTER, unknownFields) {
  override fun newBuilder(): Nothing = throw AssertionError()

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is HostMediaControlForAllPeerRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (audio != other.audio) return false
    if (video != other.video) return false
    if (screen_share != other.screen_share) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result != 0) return result
    result = unknownFields.hashCode()
    // Each flag folds in Boolean.hashCode, 1231 for true and 1237 for false. With a previous
    // result h and audio true, this step gives h * 37 + 1231.
    result = result * 37 + audio.hashCode()
    result = result * 37 + video.hashCode()
    result = result * 37 + screen_share.hashCode()
    super.hashCode = result
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """audio=$audio"""
    result += """video=$video"""
    result += """screen_share=$screen_share"""
    return result.joinToString(prefix = "HostMediaControlForAllPeerRequest{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<HostMediaControlForAllPeerRequest> = object :
        ProtoAdapter<HostMediaControlForAllPeerRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      HostMediaControlForAllPeerRequest::class, 
      "type.googleapis.com/media.edge.HostMediaControlForAllPeerRequest", 
      PROTO_3, 
      null, 
      "media/client_edge.proto"
    ) {
      override fun encodedSize(value: HostMediaControlForAllPeerRequest): Int {
        var size = value.unknownFields.size
        // A true flag costs 2 bytes, one key byte and one varint byte, so with all three set this
        // adds 6 bytes to the unknown-field size.
        if (value.audio != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.audio)
        if (value.video != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(2, value.video)
        if (value.screen_share != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.screen_share)
        return size
      }

      override fun encode(writer: ProtoWriter, value: HostMediaControlForAllPeerRequest) {
        if (value.audio != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.audio)
        if (value.video != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.video)
        if (value.screen_share != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.screen_share)
        writer.writeBytes(value.unknownFields)
      }

      // Fields are written in reverse, unknown fields first and then tag 3 down to tag 1, because
      // the reverse writer builds output back to front. The finished bytes match the forward
      // encode.
      override fun encode(writer: ReverseProtoWriter, value: HostMediaControlForAllPeerRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.screen_share != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.screen_share)
        if (value.video != false) ProtoAdapter.BOOL.encodeWithTag(writer, 2, value.video)
        if (value.audio != false) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.audio)
      }

      override fun decode(reader: ProtoReader): HostMediaControlForAllPeerRequest {
        var audio: Boolean = false
        var video: Boolean = false
        var screen_share: Boolean = false
        // forEachTag hands each tag to the block and returns the bytes of every tag passed to
        // readUnknownField; those bytes become unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> audio = ProtoAdapter.BOOL.decode(reader)
            2 -> video = ProtoAdapter.BOOL.decode(reader)
            3 -> screen_share = ProtoAdapter.BOOL.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return HostMediaControlForAllPeerRequest(
          audio = audio,
          video = video,
          screen_share = screen_share,
          unknownFields = unknownFields
        )
      }

      // Redaction is not supported: error throws IllegalStateException for any value.
      override fun redact(`value`: HostMediaControlForAllPeerRequest): HostMediaControlForAllPeerRequest =
          error("Cannot redact this message.")
    }

    
    private const val serialVersionUID: Long = 0L
  }
}
