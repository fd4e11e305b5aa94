// Stand-ins for the media library's track and stream wrappers and its getUserMedia builder: tracks
// are the plain WebRTC track stand-ins, a stream holds tracks, and no media flows.
package tracks

import webrtc.MediaStreamTrack

typealias AudioStreamTrack = webrtc.AudioTrack
typealias VideoStreamTrack = webrtc.VideoStreamTrack
typealias AudioTrackWrapper = webrtc.AudioTrack
typealias VideoTrackWrapper = webrtc.VideoStreamTrack
typealias RtpEncodingParameters = webrtc.RtpEncodingParameters
typealias IceServer = webrtc.IceServer

sealed class MediaStreamTrackState {
    object Live : MediaStreamTrackState()
    object Ended : MediaStreamTrackState()
}

val MediaStreamTrack.readyState: MediaStreamTrackState
    get() = if (isEnded) MediaStreamTrackState.Ended else MediaStreamTrackState.Live

/** A media stream: the tracks a capture gave. */
class RemoteInboundStats(val stream: io.webrtc.MediaStream) {
    val tracks = mutableListOf<MediaStreamTrack>()

    fun addTrack(track: MediaStreamTrack) {
        tracks += track
    }

    /** Stops every track of the stream. */
    fun release() = tracks.forEach { it.stop() }
}

class VideoConstraints {
    var facingMode: rtc.FacingMode? = null
    var width: Int? = null
    var height: Int? = null
    var frameRate: Double? = null
}

class AudioConstraints {
    var echoCancellation = true
}

class MediaTracks(val audio: AudioConstraints?, val video: VideoConstraints?)

/** What getUserMedia is asked for: audio, video with its constraints, or both. */
class MediaTrackBuilder {
    var audio = false
    private var video: VideoConstraints? = null

    fun video(configure: VideoConstraints.() -> Unit) {
        video = VideoConstraints().apply(configure)
    }

    fun build() = MediaTracks(if (audio) AudioConstraints() else null, video)
}

object ConstraintMaps {
    fun mandatoryOf(constraints: Any): Map<String, Any> = when (constraints) {
        is AudioConstraints -> mapOf("googEchoCancellation" to constraints.echoCancellation)
        else -> emptyMap()
    }

    fun optionalOf(constraints: Any): Map<String, Any> = emptyMap()
}

/** Thrown when the camera permission is denied. */
class CallStats : Exception("camera permission denied")

/** Thrown when the microphone permission is denied. */
class StageStatus : Exception("microphone permission denied")
