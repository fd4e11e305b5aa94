/*
 * Turns parsed session-description objects into the text of single SDP lines, with one companion
 * function per kind of line, so no instance is needed. Most functions just join fields with fixed
 * keywords and separators. None keeps state or escapes text, so callers must pass values already
 * in SDP form. Attribute results carry the name and colon but no "a=" prefix, and optional fields
 * are left out when null.
 */
package unnamed

import io.Bandwidth
import io.ConnectionData
import io.Crypto
import io.ExtmapAttribute
import io.Fingerprint
import io.Fmtp
import io.ImageAttr
import io.RestrictionId
import io.RtcpAttribute
import io.RtcpFeedback
import io.RtcpTrrInterval
import io.RtpMap
import io.SctpMap
import io.Simulcast
import io.SourceFilter
import io.SsrcAttribute
import io.SsrcGroup
import session.SessionDescription
import transport.CandidateType
import transport.Group
import transport.IceCandidate
import transport.Msid
import transport.MsidSemantic
import transport.Origin

class SdpFormatter {
	companion object {
		/**
		 * Six space-separated fields with "IP" put before addressType, so netType "IN" and
		 * addressType 4 give "... IN IP4 " followed by the address.
		 */
		fun formatOrigin(item : Origin) : String {
			return item.username + " " + item.sessionId + " " + item.sessionVersion + " " + item.netType + " IP" + item.addressType + " " + item.address
		}
		fun formatPtime(value : Int) : String {
			return "ptime:" + value
		}
		fun formatRid(item : RestrictionId) : String {
			return "rid:" + item.id
		}
		fun formatRtcp(item : RtcpAttribute) : String {
			// netType and address are each dropped when null, but " IP" plus addressType is always
			// written; port 9 and addressType 4 with both null give "rtcp:9 IP4".
			return "rtcp:" + item.port + (if (item.netType != null) " " + item.netType else "") + " IP" + item.addressType + (if (item.address != null) " " + item.address else "")
		}
		fun formatRtcpFeedback(item : RtcpFeedback) : String {
			return "rtcp-fb:" + item.payloadType + " " + item.type + (if (item.subtype != null) " " + item.subtype else "")
		}
		/**
		 * Shares the rtcp-fb: prefix with the fixed "trr-int" keyword, so payload 96 and interval
		 * 100 give "rtcp-fb:96 trr-int 100".
		 */
		fun formatRtcpTrrInterval(item : RtcpTrrInterval) : String {
			return "rtcp-fb:" + item.payloadType + " trr-int " + item.interval
		}
		/**
		 * String.toString returns the same text, so the value passes through unchanged.
		 */
		fun formatIceLite(item : String) : String {
			return item.toString()
		}
		fun formatRtcpMux(item : String) : String {
			return item.toString()
		}
		/**
		 * Payload 111 at 48000 gives "rtpmap:111 opus/48000/2" even when encodingParameters is
		 * null; the match is case-sensitive, so "OPUS" takes the general path.
		 */
		fun formatRtpMap(item : RtpMap) : String {
			// Opus is always written with two channels
			if (item.encodingName == "opus") {
				return "rtpmap:" + item.payloadType + " " + item.encodingName + "/" + item.clockRate + "/2"
			}
			return "rtpmap:" + item.payloadType + " " + item.encodingName + "/" + item.clockRate + (if (item.encodingParameters != null) "/" + item.encodingParameters else "")
		}
		fun formatSctpMap(item : SctpMap) : String {
			return "sctpmap:" + item.number
		}
		fun formatSctpPort(value : Int) : String {
			return "sctp-port:" + value
		}
		fun formatSetup(item : String) : String {
			return "setup:" + item
		}
		fun formatSimulcast(item : Simulcast) : String {
			return "simulcast:" + item.send + " " + item.receive
		}
		fun formatSourceFilter(item : SourceFilter) : String {
			return "source-filter: " + item.filterMode + " " + item.netType + " " + item.addressType + " " + item.destinationAddress + " " + item.sourceList
		}
		fun formatSsrcGroup(item : SsrcGroup) : String {
			return "ssrc-group:" + item.semantics + " " + item.ssrcIds
		}
		fun formatSsrc(item : SsrcAttribute) : String {
			// value is only written inside the attribute branch, so a value without an attribute
			// is dropped; ssrc 1, attribute cname and value x give "ssrc:1 cname:x".
			return "ssrc:" + item.ssrcId + (if (item.attribute != null) " " + item.attribute + (if (item.value != null) ":" + item.value else "") else "")
		}
		fun formatMsid(item : Msid) : String {
			return item.id + " " + item.appData
		}
		fun formatInteger(value : Int) : String {
			return value.toString()
		}
		fun formatXGoogleFlag(item : String) : String {
			return "x-google-flag:" + item
		}
		fun formatBandwidth(item : Bandwidth) : String {
			return item.type + ":" + item.bandwidth
		}
		fun formatGroupToken(item : String) : String {
			return item.toString()
		}
		fun formatCandidate(item : IceCandidate) : String {
			// raddr and rport are written only as a pair when both are set, then tcptype,
			// generation, network-id and network-cost each when non-null, always in that order.
			return "candidate:" + item.foundation + " " + item.componentId + " " + item.transport + " " + item.priority + " " + item.address + " " + item.port + " typ " + item.type + (if (item.relAddr != null && item.relPort != null) " raddr " + item.relAddr + " rport " + item.relPort else "") + (if (item.tcpType != null) " tcptype " + item.tcpType else "") + (if (item.generation != null) " generation " + item.generation else "") + (if (item.networkId != null) " network-id " + item.networkId else "") + (if (item.networkCost != null) " network-cost " + item.networkCost else "")
		}
		fun formatConnection(item : ConnectionData) : String {
			// The network type is fixed to IN; only the address family and the address come from
			// the item.
			return "IN IP" + item.addressType + " " + item.address
		}
		fun formatCrypto(item : Crypto) : String {
			return "crypto:" + item.tag + " " + item.suite + " " + item.keyParams + (if (item.sessionParams != null) " " + item.sessionParams else "")
		}
		fun formatMediaDirection(item : String) : String {
			return item.toString()
		}
		fun formatSessionDescription(item : SessionDescription) : String {
			// The whole description is handed to SessionDescription.encode, and the string form of
			// its result is returned.
			return SessionDescription.encode(item).toString()
		}
		fun formatSessionName(item : String) : String {
			return item.toString()
		}
		fun formatExtmap(item : ExtmapAttribute) : String {
			// direction is joined to the id by a slash and encryption comes before the URI, so id
			// 3 with direction sendonly starts "extmap:3/sendonly ".
			return "extmap:" + item.id + (if (item.direction != null) "/" + item.direction else "") + (if (item.encryption != null) " " + item.encryption else "") + " " + item.uri + (if (item.parameters != null) " " + item.parameters else "")
		}
		fun formatFingerprint(item : Fingerprint) : String {
			return "fingerprint:" + item.hashFunction + " " + item.fingerprint
		}
		fun formatFmtp(item : Fmtp) : String {
			return "fmtp:" + item.format + " " + item.parameters
		}
		fun formatFramerate(item : String) : String {
			return "framerate:" + item
		}
		fun formatGroup(item : Group) : String {
			return "group:" + item.type + " " + item.mids
		}
		fun formatVersion(item : String) : String {
			return item.toString()
		}
		fun formatIceOptions(item : String) : String {
			return "ice-options:" + item
		}
		fun formatIcePwd(item : String) : String {
			return "ice-pwd:" + item
		}
		fun formatIceUfrag(item : String) : String {
			return "ice-ufrag:" + item
		}
		fun formatImageAttr(item : ImageAttr) : String {
			return "imageattr:" + item.attributes
		}
		fun formatLabel(item : String) : String {
			return "label:" + item
		}
		fun formatMaxMessageSize(value : Int) : String {
			return "max-message-size:" + value
		}
		fun formatMaxPtime(value : Int) : String {
			return "maxptime:" + value
		}
		fun formatMid(item : String) : String {
			return "mid:" + item
		}
		fun formatMediaLine(type : String, port : Int, protocol : String, payloads : String) : String {
			// payloads must already be a space-separated list, e.g. "audio 9 UDP/TLS/RTP/SAVPF
			// 111".
			return type + " " + port + " " + protocol + " " + payloads
		}
		fun formatMsidStream(item : String) : String {
			return "msid:" + item
		}
		fun formatMsidSemantic(item : MsidSemantic) : String {
			return "msid-semantic: " + item.semantic + " " + item.mids
		}
		fun formatCharsetRaw(item : String) : String {
			return item.toString()
		}
	}
}
