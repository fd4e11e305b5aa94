package signaling

// The edge media room's session description messages, under the names the media manager uses.
typealias SessionDescriptionRequest = webrtc.SessionDescriptionRequest
typealias TransportRole = webrtc.TransportRole
