package app.chat.network;

import envelope.SocketEnvelope;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** A suspending callback for an inbound socket event. */
public interface ChannelHandler {
    /**
     * Called with each envelope received for an event passed to subscribe.
     */
    Object handle(SocketEnvelope message, Continuation<? super Unit> continuation);
}
