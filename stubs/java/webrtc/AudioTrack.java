// Stand-in for a WebRTC audio track (a microphone's, or a peer's received audio).
package webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack() {
        super(MediaKind.Audio);
    }

    /** A track made over a native track and its source, as the media library wraps them. */
    public AudioTrack(Object nativeTrack, Object source) {
        this();
    }
}
