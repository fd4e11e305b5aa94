// Stand-ins for the Kotlin WebRTC wrapper library: its peer-connection factory (native sources and
// tracks), its application-context holder and its processed camera source.
package io.evbenor.webrtc

import android.content.Context
import io.webrtc.AudioSource
import io.webrtc.MediaConstraints
import io.webrtc.MediaStream
import io.webrtc.SurfaceTextureHelper
import io.webrtc.VideoSource
import io.webrtc.VideoTrack
import io.webrtc.AudioTrack

typealias SessionDescription = webrtc.StreamInfo
typealias VideoStreamTrack = webrtc.VideoStreamTrack

/** Makes native streams, sources and tracks. */
class PeerConnectionFactory {
    fun createLocalMediaStream(id: String) = MediaStream(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id, source)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource(constraints)
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id, source)
}

object WebRtcFactories {
    val factory = PeerConnectionFactory()
}

/** The application's context, found as the library's start-up finds it. */
object ApplicationContextHolder {
    fun getContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}

/** A camera source whose frames go through the client's processor, with the helper for GL work. */
class ProcessedVideoSource(val constraints: tracks.VideoConstraints, val source: VideoSource) {
    val textureHelper: SurfaceTextureHelper? by lazy { SurfaceTextureHelper("camera-frames") }
}
