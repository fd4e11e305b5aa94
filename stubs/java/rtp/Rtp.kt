// Names the SFU client's transport module gives the RTP capability types.
package rtp

typealias RtpCodecCapability = rtputils.RtpCodecParameters
typealias RtpHeaderExtension = rtputils.RtpHeaderExtension
