// Stand-in for WebRTC's stats report (native on a device): entries by id, each with its type and
// members. [of] makes the report a connection gives: what it sends and receives, the candidate pair
// and the transport; received media moves on while the track is enabled.
package to

import webrtc.MediaStreamTrack

class o0_2(private val entries: Map<String, Entry>) {
    class Entry(private val type: String, private val members: Map<String, Any?>) {
        fun b() = type
        fun a() = members
    }

    fun a() = entries

    companion object {
        private val counters = java.util.WeakHashMap<MediaStreamTrack, DoubleArray>()

        /** The stats of a connection that sends and receives these tracks, by their SSRC. */
        fun of(sending: Map<Long, MediaStreamTrack>, receiving: Map<Long, MediaStreamTrack>): o0_2 {
            val entries = LinkedHashMap<String, Entry>()
            var bytes = 0.0
            sending.forEach { (ssrc, track) ->
                val sent = advance(track)
                bytes += sent[0]
                entries["out-$ssrc"] = Entry("outbound-rtp", mapOf("ssrc" to ssrc, "mediaType" to track.kind.name.lowercase(),
                    "bytesSent" to sent[0], "packetsSent" to sent[1], "framesEncoded" to sent[1], "framesSent" to sent[1]))
                entries["remote-$ssrc"] = Entry("remote-inbound-rtp", mapOf("localId" to ssrc.toString(), "roundTripTime" to 0.02,
                    "roundTripTimeMeasurements" to sent[1], "totalRoundTripTime" to 0.02 * sent[1], "jitter" to 0.001, "packetsLost" to 0.0))
            }
            receiving.forEach { (ssrc, track) ->
                val got = advance(track)
                entries["in-$ssrc"] = Entry("inbound-rtp", mapOf("ssrc" to ssrc, "mediaType" to track.kind.name.lowercase(),
                    "bytesReceived" to got[0], "packetsReceived" to got[1], "framesDecoded" to got[1], "framesReceived" to got[1],
                    "audioLevel" to got[2], "jitter" to 0.001, "packetsLost" to 0.0))
            }
            entries["pair"] = Entry("candidate-pair", mapOf("nominated" to true, "bytesSent" to bytes, "bytesReceived" to 0.0,
                "currentRoundTripTime" to 0.02, "totalRoundTripTime" to 0.2, "availableOutgoingBitrate" to 1_000_000.0))
            entries["transport"] = Entry("transport", mapOf("dtlsState" to "connected", "iceRole" to "controlling",
                "bytesSent" to bytes, "dtlsCipher" to "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"))
            return o0_2(entries)
        }

        /** Bytes, packets (or frames) and audio level so far; they move only while the track is enabled. */
        private fun advance(track: MediaStreamTrack): DoubleArray = synchronized(counters) {
            val c = counters.getOrPut(track) { DoubleArray(3) }
            if (track.isEnabled && !track.isEnded) {
                c[0] += 1200.0; c[1] += 30.0; c[2] = if (c[2] == 0.4) 0.6 else 0.4
            }
            c.copyOf()
        }
    }
}
