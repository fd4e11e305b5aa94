// Stand-in for WebRTC's native audio source, made with its constraints.
package io.webrtc;

public class AudioSource {
    private final MediaConstraints constraints;

    public AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public MediaConstraints getConstraints() {
        return constraints;
    }
}
