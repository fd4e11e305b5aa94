// Stand-in for WebRTC's native video source: a camera or screen feeds it frames (none on this host),
// through its processor when one is set.
package io.webrtc;

public class VideoSource {
    private final boolean screencast;
    private VideoProcessor processor;

    public VideoSource(boolean screencast) {
        this.screencast = screencast;
    }

    public boolean isScreencast() {
        return screencast;
    }

    public void setVideoProcessor(VideoProcessor processor) {
        this.processor = processor;
    }

    public VideoProcessor getVideoProcessor() {
        return processor;
    }
}
