// Stand-in for WebRTC's native audio track handle.
package io.webrtc;

public class AudioTrack {
    private final String id;

    public AudioTrack(String id, AudioSource source) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
