/*
 * Bundles RTP codec capabilities and RTP header extensions as two lists.
 */
package transport

import rtp.RtpCodecCapability
import rtp.RtpHeaderExtension

class RtpCapabilities(
    val codecs: List<RtpCodecCapability>,
    val headerExtensions: List<RtpHeaderExtension>
)
