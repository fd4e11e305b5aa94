/*
 * Acquires and caches local camera, microphone and screen-share streams, and hands out the first
 * track of each. Track methods call the matching stream getter, which reuses the cached stream
 * while its first track reports success and otherwise blocks the caller with runBlocking around a
 * suspend request to ParticipantMetadata. A failed request is logged and leaves the previous
 * stream in place. stopVideo and stopAudio only disable tracks, while dispose also releases and
 * drops the streams; useFrontCamera links switchCamera to later video requests.
 */
package media

import kotlinx.coroutines.runBlocking
import logging.SdkLogger as Logger
import rtc.AudioTrack
import rtc.FacingMode
import rtc.MediaResult
import rtc.ProcessedStats
import rtc.RemoteInboundStats
import rtc.VideoTrack
import rtc.asResult
import rtc.audioTracks
import rtc.videoTracks

open class CommonMediaUtils : MediaUtilsApi {
  /**
   * Public read, but written only by createAudioTrack and createVideoTrack.
   */
  var audioTrack: AudioTrack? = null
    private set
  var videoTrack: VideoTrack? = null
    private set
  private var screenshareTrack: VideoTrack? = null
  private var videoStream: RemoteInboundStats? = null
  private var audioStream: RemoteInboundStats? = null
  private var screenshareStream: RemoteInboundStats? = null
  /**
   * Only the exact, case-sensitive value "iOS" selects the unconstrained video request in
   * getVideoStream.
   */
  private var platform: String = "android"
  /**
   * Read only when a new video stream is requested, and flipped by switchCamera.
   */
  private var useFrontCamera: Boolean = true

  override fun dispose() {
    try {
      stopVideo()
      stopAudio()
      videoStream?.release()
      audioStream?.release()
      screenshareStream?.release()
    } catch (e: Exception) {
      Logger.logException(
        "DyteCommonMediaUtils | dispose mediaStream release failed",
        e,
      )
    }
    // These are cleared after the try block, so the references are dropped even if a release call
    // throws.
    videoStream = null
    audioStream = null
    screenshareStream = null
    Logger.info("DyteCommonMediaUtils | audio/video streams disposed")
  }

  override fun clearScreenshare() {
    screenshareStream?.release()
    screenshareStream = null

    ParticipantMetadata.clear()
  }

  override fun getVideoStream(): RemoteInboundStats? {
    // A null stream, an empty track list or any non-Success result falls through to a fresh
    // request.
    if (videoStream?.videoTracks?.firstOrNull()?.asResult() is MediaResult.Success) {
      Logger.info("DyteCommonMediaUtils::getVideoStream::getUserMedia::stream_exists")
      return videoStream
    }
    Logger.info("DyteCommonMediaUtils::getVideoStream::getUserMedia::success")

    // Blocks until the device list arrives; with no video devices no request is made, and the old
    // stream, possibly null, is returned.
    val hasCameraAccess = runBlocking { ProcessedStats.getVideoDevices().isNotEmpty() }

    if (hasCameraAccess) {
      runBlocking {
        try {
          videoStream =
            when {
              platform == "iOS" ->
                ParticipantMetadata.getUserMedia {
                  video {
                    facingMode = if (useFrontCamera) FacingMode.User else FacingMode.Environment
                  }
                }

              else ->
                ParticipantMetadata.getUserMedia {
                  // Off iOS the request is pinned to 640x480 at 30 fps; on iOS only the facing
                  // mode is set.
                  video {
                    facingMode = if (useFrontCamera) FacingMode.User else FacingMode.Environment
                    width = 640
                    height = 480
                    frameRate = 30.0
                  }
                }
            }
          Logger.info("DyteCommonMediaUtils::getVideoStream::getUserMedia::success")
        } catch (e: Exception) {
          // On failure videoStream keeps its earlier value, so the return below may be a stale or
          // null stream.
          Logger.logException("DyteCommonMediaUtils::getVideoStream::getUserMedia::error", e)
        }
      }
    }
    return videoStream
  }

  override fun getAudioStream(): RemoteInboundStats? {
    if (audioStream?.audioTracks?.firstOrNull()?.asResult() is MediaResult.Success) {
      Logger.info("DyteCommonMediaUtils::getAudioStream::stream_exists")
      return audioStream
    }
    Logger.info("DyteCommonMediaUtils::getAudioStream::getUserMedia")
    // Unlike video, no device check is made before asking for audio.
    runBlocking {
      try {
        audioStream =
          ParticipantMetadata.getUserMedia {
            audio = true
          }
        Logger.info("DyteCommonMediaUtils::getAudioStream::getUserMedia::success")
      } catch (e: Exception) {
        Logger.logException("DyteCommonMediaUtils::getAudioStream::getUserMedia::error", e)
      }
    }
    return audioStream
  }

  fun getScreenshareStream(): RemoteInboundStats? {
    if (screenshareStream?.videoTracks?.firstOrNull()?.asResult() is MediaResult.Success) {
      Logger.info("DyteCommonMediaUtils::getScreenshareStream::stream_exists")
      return screenshareStream
    }
    Logger.info("DyteCommonMediaUtils::getScreenshareStream::getUserMedia")
    runBlocking {
      try {
        screenshareStream = ParticipantMetadata.getDisplayMedia()
        Logger.info("DyteCommonMediaUtils::getScreenshareStream::getUserMedia::success")
      } catch (e: Exception) {
        Logger.logException("DyteCommonMediaUtils::getScreenshareStream::getUserMedia::error", e)
      }
    }
    return screenshareStream
  }

  override fun getOrCreateVideoTrack(): VideoTrack? {
    // Any result other than Failure counts as usable here, which is looser than the Success check
    // the stream getters use.
    return if (videoTrack != null && videoTrack?.asResult() !is MediaResult.Failure) {
      videoTrack
    } else {
      createVideoTrack()
    }
  }

  override fun createVideoTrack(): VideoTrack? {
    Logger.info("DyteCommonMediaUtils::createVideoTrack")
    // Overwrites a cached track with null when no stream could be obtained.
    videoTrack = getVideoStream()?.videoTracks?.firstOrNull()
    return videoTrack
  }

  override fun createAudioTrack(): AudioTrack? {
    Logger.info("DyteCommonMediaUtils::createAudioTrack")
    audioTrack = getAudioStream()?.audioTracks?.firstOrNull()
    return audioTrack
  }

  override fun getScreenshareTrack(): VideoTrack? {
    // This is re-read on every call; reuse comes only from the screenshare stream cache.
    screenshareTrack =
      getScreenshareStream()?.videoTracks?.firstOrNull()
    return screenshareTrack
  }

  override fun stopVideo() {
    // Only disables the track, so resumeVideo can re-enable the same track without a new request.
    videoTrack?.isEnabled = false
    Logger.info("DyteCommonMediaUtils | video stopped")
  }

  override fun resumeVideo() {
    videoTrack?.isEnabled = true
    Logger.info("DyteCommonMediaUtils | video resumed")
  }

  override fun stopAudio() {
    audioTrack?.isEnabled = false
    Logger.info("DyteCommonMediaUtils | audio stopped")
  }

  override fun switchCamera() {
    runBlocking {
      // A missing or disabled track returns early, leaving both the camera and useFrontCamera
      // unchanged.
      if (videoTrack?.isEnabled != true) {
        Logger.info(
          "DyteCommonMediaUtils | switchCamera | video track is not enabled, not switching camera",
        )
        return@runBlocking
      }
      Logger.info("DyteCommonMediaUtils | switchCamera | switching camera")
      videoTrack?.switchCamera()
      // Keeps the later request in step with the camera: starting from true, one switch makes the
      // next getVideoStream ask for FacingMode.Environment.
      useFrontCamera = !useFrontCamera
    }
  }

  override fun setPlatform(platform: String) {
    this.platform = platform
  }
}
