package fu

/** The edge socket frame under the name the client listener uses. */
typealias a_2 = frames.SocketFrame
