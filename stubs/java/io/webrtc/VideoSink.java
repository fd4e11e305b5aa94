// Stand-in for WebRTC's video sink: where a source's frames go.
package io.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
