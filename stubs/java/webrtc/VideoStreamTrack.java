// Stand-in for a WebRTC video track (a camera's or a screen's, or a peer's received video); it
// remembers which camera it reads from.
package webrtc;

public class VideoStreamTrack extends MediaStreamTrack {
    private boolean frontCamera = true;
    private final Object capturer;

    public VideoStreamTrack() {
        this(null, null);
    }

    /** A track made over a native track and its capturer or source, as the media library wraps them. */
    public VideoStreamTrack(Object nativeTrack, Object capturer) {
        super(MediaKind.Video);
        this.capturer = capturer;
    }

    public Object getCapturer() { return capturer; }

    public boolean isFrontCamera() { return frontCamera; }

    /** Turns to the device's other camera. */
    public void switchCamera() {
        frontCamera = !frontCamera;
    }
}
