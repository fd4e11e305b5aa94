package media

import io.evbenor.core.media.PixelBuffer
import io.evbenor.core.media.ScreenCaptureSource
import kotlinx.coroutines.flow.MutableSharedFlow
import rtc.AudioTrack
import rtc.VideoTrack
import to.o0_2
import tracks.MediaTrackBuilder
import tracks.RemoteInboundStats

/** The kinds of producer a participant sends, by the key it is kept under. */
enum class OutboundAudioStats { CAM, MIC, SCREENSHARE_VIDEO, SCREENSHARE_AUDIO }

/**
 * The platform's capture of media: camera and microphone tracks, and the screen. The companion is
 * the device's own capture ([ScreenCaptureSource]).
 */
interface ParticipantMetadata {
    fun startCapture(): RemoteInboundStats
    suspend fun createTracks(configure: MediaTrackBuilder.() -> Unit): RemoteInboundStats
    fun stopCapture()

    companion object {
        suspend fun getUserMedia(configure: MediaTrackBuilder.() -> Unit) = ScreenCaptureSource.createTracks(configure)
        suspend fun getDisplayMedia() = ScreenCaptureSource.startCapture()
        fun clear() = ScreenCaptureSource.stopCapture()
    }
}

/** The device's capture, as the transport factory is given it. */
fun ParticipantMetadata(): ParticipantMetadata = ScreenCaptureSource

/** Local streams and tracks: camera, microphone and screen. */
interface MediaUtilsApi {
    fun dispose()
    fun clearScreenshare()
    fun getVideoStream(): RemoteInboundStats?
    fun getAudioStream(): RemoteInboundStats?
    fun getOrCreateVideoTrack(): VideoTrack?
    fun createVideoTrack(): VideoTrack?
    fun createAudioTrack(): AudioTrack?
    fun getScreenshareTrack(): VideoTrack?
    fun stopVideo()
    fun resumeVideo()
    fun stopAudio()
    fun switchCamera()
    fun setPlatform(platform: String)
}

/** Events of the media services; nothing is sent on them on this platform. */
object ApiService {
    val events = MutableSharedFlow<Any>()
}

/** Tells that the screen share ended outside the client (the system's stop). */
object ScreenShareEvents {
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}

/** Steps each camera frame goes through before it is sent; a null result drops the frame. */
object FrameMiddlewareRegistry {
    fun interface FrameMiddleware {
        fun process(frame: PixelBuffer): PixelBuffer?
    }

    val middlewares = mutableListOf<FrameMiddleware>()
}

/** Something whose WebRTC stats can be read: a transport. */
interface StatsSource {
    val id: String
    suspend fun getStats(): List<o0_2>
}

/** A producer as the call statistics know it: its id and the SSRC it sends on. */
class Producer(val id: String, val ssrc: Any?)

/** A consumer as the call statistics know it; its stats carry the sending peer's id under "peerId". */
class Consumer(val id: String, val ssrc: Any?, val name: String?, val stats: Map<String, Any?>)
