package socketmessages

/** A room-node message, as the media backend's listeners receive it. */
typealias SocketMessage = envelope.SocketEnvelope
