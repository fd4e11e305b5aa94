package io.evbenor.core.media

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import androidx.core.content.ContextCompat
import io.evbenor.webrtc.ApplicationContextHolder
import io.evbenor.webrtc.ProcessedVideoSource
import io.evbenor.webrtc.WebRtcFactories
import io.webrtc.MediaConstraints
import io.webrtc.SurfaceTextureHelper
import io.webrtc.TextureBufferImpl
import io.webrtc.VideoFrame
import io.webrtc.VideoProcessor
import io.webrtc.VideoSink
import io.webrtc.YuvConverter
import media.FrameMiddlewareRegistry
import media.OutboundVideoStats
import media.ParticipantMetadata
import tracks.AudioTrackWrapper
import tracks.CallStats
import tracks.ConstraintMaps
import tracks.MediaTrackBuilder
import tracks.RemoteInboundStats
import tracks.StageStatus
import tracks.VideoTrackWrapper
import frames.VideoFrameToBitmap
import java.util.UUID

internal object ScreenCaptureSource : ParticipantMetadata {

    override fun startCapture(): RemoteInboundStats {
        val context = ApplicationContextHolder.getContext()
        ScreenCaptureService.refused = false
        val activityIntent = Intent(context, ScreenCaptureActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(activityIntent)
        // The stream is created before the consent result arrives, so the wrapper starts empty.
        val mediaStream = WebRtcFactories.factory.createLocalMediaStream(UUID.randomUUID().toString())
        val wrapper = RemoteInboundStats(mediaStream)
        // Waits until the projection result has been handed to the capture service, or the user
        // refused it
        while (true) {
            if (ScreenCaptureService.refused) throw IllegalStateException("screen capture refused")
            if (ScreenCaptureService.resultData != null) {
                // true marks this source as a screencast; the camera source below passes false.
                val videoSource = WebRtcFactories.factory.createVideoSource(true)
                val capturer = OutboundVideoStats(
                    videoSource,
                    ScreenCaptureService.resultData!!
                )
                val track = WebRtcFactories.factory.createVideoTrack(
                    UUID.randomUUID().toString(),
                    videoSource
                )
                wrapper.addTrack(VideoTrackWrapper(track, capturer))
                break
            }
            Thread.sleep(20)
        }
        return wrapper
    }

    override suspend fun createTracks(
        configure: MediaTrackBuilder.() -> Unit
    ): RemoteInboundStats {
        val builder = MediaTrackBuilder().apply(configure).build()
        // Audio, and its permission check, only when the builder requested audio.
        val audioTrack = builder.audio?.let {
            checkAudioPermission()
            val constraints = MediaConstraints().apply {
                mandatory.addAll(
                    ConstraintMaps.mandatoryOf(it).map {
                        MediaConstraints.KeyValuePair(it.key.toString(), it.value.toString())
                    }
                )
                optional.addAll(
                    ConstraintMaps.optionalOf(it).map {
                        MediaConstraints.KeyValuePair(it.key.toString(), it.value.toString())
                    }
                )
            }
            val audioSource = WebRtcFactories.factory.createAudioSource(constraints)
            AudioTrackWrapper(
                WebRtcFactories.factory.createAudioTrack(
                    UUID.randomUUID().toString(),
                    audioSource
                ),
                audioSource
            )
        }
        var processedFrame: VideoFrame? = null
        val videoTrack: VideoTrackWrapper? = builder.video?.let {
            checkCameraPermission()
            val videoSource = WebRtcFactories.factory.createVideoSource(false)
            val processedVideoSource = ProcessedVideoSource(it, videoSource)
            videoSource.setVideoProcessor(object : VideoProcessor {
                private var videoSink: VideoSink? = null
                override fun onCapturerStarted(p0: Boolean) {
                    // no-op
                }

                override fun onCapturerStopped() {
                    // no-op
                }

                override fun onFrameCaptured(videoFrame: VideoFrame?) {
                    var skipFrame = false
                    // Requires ProcessedVideoSource to have a texture helper before the first
                    // frame.
                    val wrapper = processedVideoSource.textureHelper!!
                    // With no middlewares registered, frames pass through unchanged.
                    if (FrameMiddlewareRegistry.middlewares.isNotEmpty()) {
                        val bitmap = VideoFrameToBitmap(videoFrame!!, 0, videoFrame.timestampNs).toBitmap()!!
                        // Sets the size shared by every PixelBuffer, so that toBitmap rebuilds
                        // this frame's dimensions.
                        PixelBuffer.setHeight(bitmap.height)
                        PixelBuffer.setWidth(bitmap.width)
                        var frame: PixelBuffer? = PixelBuffer.fromBitmap(bitmap)
                        // Runs in registry order; a null result drops the frame and skips the
                        // remaining middlewares.
                        for (middleware in FrameMiddlewareRegistry.middlewares) {
                            frame = middleware.process(frame!!)
                            if (frame == null)
                                break
                        }
                        // GL work runs on the texture helper's handler thread, which owns the GL
                        // context.
                        wrapper.handler.post {
                            if (frame == null) {
                                skipFrame = true
                            } else {
                                processedFrame = toVideoFrame(
                                    frame!!.toBitmap(),
                                    videoFrame.timestampNs,
                                    wrapper
                                )
                            }
                            // In this path the frame is delivered asynchronously, after
                            // onFrameCaptured has returned.
                            if (!skipFrame) {
                                videoSink?.onFrame(processedFrame)
                                processedFrame?.release()
                            }
                        }
                    } else {
                        processedFrame = videoFrame
                        if (!skipFrame)
                            videoSink?.onFrame(processedFrame)
                    }


                }

                override fun onFrameCaptured(
                    p0: VideoFrame,
                    p1: VideoProcessor.FrameAdaptationParameters
                ) {
                    // Uses the interface's default handling for adapted frames.
                    super.onFrameCaptured(p0, p1)
                }

                override fun setSink(p0: VideoSink?) {
                    videoSink = p0
                }
            })
            VideoTrackWrapper(
                WebRtcFactories.factory.createVideoTrack(
                    UUID.randomUUID().toString(),
                    videoSource
                ),
                processedVideoSource
            )
        }
        val factory = WebRtcFactories.factory
        return RemoteInboundStats(
            factory.createLocalMediaStream(UUID.randomUUID().toString())
        ).also {
            // Only requested tracks are added; with neither requested, the stream is empty.
            if (audioTrack != null) {
                it.addTrack(audioTrack)
            }
            if (videoTrack != null) {
                it.addTrack(videoTrack)
            }
        }
    }

    override fun stopCapture() {
        val context = ApplicationContextHolder.getContext()
        val intent = Intent(context, ScreenCaptureService::class.java)
        context.stopService(intent)
    }

    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                ApplicationContextHolder.getContext(),
                android.Manifest.permission.CAMERA
            )
            == PackageManager.PERMISSION_DENIED
        ) {
            // Thrown only when the camera permission is denied.
            throw CallStats()
        }
    }

    private fun checkAudioPermission() {
        if (ContextCompat.checkSelfPermission(
                ApplicationContextHolder.getContext(),
                android.Manifest.permission.RECORD_AUDIO
            )
            == PackageManager.PERMISSION_DENIED
        ) {
            // Thrown only when the record-audio permission is denied.
            throw StageStatus()
        }
    }

    private fun toVideoFrame(
        bitmap: Bitmap,
        timestamp: Long,
        textureHelper: SurfaceTextureHelper
    ): VideoFrame {

        val textures = IntArray(1)
        val yuvConverter = YuvConverter()
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])

        val transformMatrix = Matrix()
        // Mirrors horizontally; the resulting frame also carries a 180-degree rotation.
        transformMatrix.setScale(-1f, 1f)

        val textureBufferImpl = TextureBufferImpl(
            bitmap.width, bitmap.height,
            VideoFrame.TextureBuffer.Type.RGB,
            textures[0],
            transformMatrix,
            textureHelper.handler,
            yuvConverter,
            null
        )

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        // Uploads into whichever texture is bound to GL_TEXTURE_2D.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)

        // The texture buffer is converted to I420 before it is wrapped in the frame.
        val i420Buffer = textureBufferImpl.toI420()
        textureBufferImpl.release()
        yuvConverter.release()
        GLES20.glDeleteTextures(1, textures, 0)
        return VideoFrame(
            i420Buffer,
            180,
            timestamp
        )

    }


}
