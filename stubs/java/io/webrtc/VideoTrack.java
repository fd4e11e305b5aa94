// Stand-in for WebRTC's native video track handle.
package io.webrtc;

public class VideoTrack {
    private final String id;
    private final VideoSource source;

    public VideoTrack(String id, VideoSource source) {
        this.id = id;
        this.source = source;
    }

    public String id() {
        return id;
    }

    public VideoSource getSource() {
        return source;
    }
}
