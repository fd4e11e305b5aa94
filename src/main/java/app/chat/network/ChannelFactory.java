/*
 * Declares a factory that builds a socket envelope for a room id.
 */
package app.chat.network;

import envelope.SocketEnvelope;

public interface ChannelFactory {
    SocketEnvelope createChannel(String roomId);
}
