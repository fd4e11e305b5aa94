// Stand-in for a WebRTC media track (native on a device): it has an id, a kind, an enabled flag and
// a live/ended state; no media flows through it on this host.
package webrtc;

import java.util.UUID;

public class MediaStreamTrack implements to.g1_2 {
    private final String id = UUID.randomUUID().toString();
    private final MediaKind kind;
    private boolean enabled = true;
    private boolean ended = false;

    public MediaStreamTrack(MediaKind kind) {
        this.kind = kind;
    }

    @Override public String getId() { return id; }
    public MediaKind getKind() { return kind; }
    public boolean isEnabled() { return enabled; }
    public boolean getEnabled() { return enabled; }
    @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnded() { return ended; }

    /** Ends the track for good, as stopping a camera or microphone does. */
    public void stop() {
        ended = true;
        enabled = false;
    }
}
