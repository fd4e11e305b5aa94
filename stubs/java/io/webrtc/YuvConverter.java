// Stand-in for WebRTC's GL YUV converter.
package io.webrtc;

public class YuvConverter {
    public void release() { }
}
