// The SFU client handler's option types for a producer's track, encodings and spatial layer.
package handler

import webrtc.MediaStreamTrack
import webrtc.RtpEncodingParameters

class ReplaceTrackOptions(val localId: String, val track: MediaStreamTrack)

class SetRtpEncodingParametersOptions(val localId: String, val params: RtpEncodingParameters)

class SetMaxSpatialLayerOptions(val localId: String, val spatialLayer: Int)
