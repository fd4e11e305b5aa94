// Stand-in for WebRTC's video processor: it sits between a capturer and its source's sink.
package io.webrtc;

public interface VideoProcessor {
    class FrameAdaptationParameters {
    }

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);

    default void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters) {
        onFrameCaptured(frame);
    }

    void setSink(VideoSink sink);
}
