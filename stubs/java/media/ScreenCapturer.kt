// Stand-in for WebRTC's screen capturer (MediaProjection on a device): it holds the consent the
// user gave and the source the screen's frames would go to.
package media

import android.content.Intent
import io.webrtc.VideoSource

class OutboundVideoStats(val source: VideoSource, val permissionData: Intent)
