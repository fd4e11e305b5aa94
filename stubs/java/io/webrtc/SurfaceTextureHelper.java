// Stand-in for WebRTC's surface texture helper: the GL thread's handler.
package io.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    public final Handler handler;

    public SurfaceTextureHelper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }
}
