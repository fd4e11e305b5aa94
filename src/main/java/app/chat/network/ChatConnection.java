/*
 * Declares the chat socket contract: connecting and disconnecting, joining a room, sending
 * outbound events with an originator payload, registering handlers for inbound events, and setting
 * a participant metadata listener. Its continuation-taking calls follow Kotlin's suspending-call
 * convention, so callers run them from coroutines.
 */
package app.chat.network;

import app.meeting.Result;
import app.meeting.SdkError;
import events.InboundSocketEvent;
import events.OutboundSocketEvent;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

public interface ChatConnection {

    Object connect(Continuation<? super Unit> continuation);

    void disconnect();

    void joinRoom(String roomId);

    Object sendMessage(OutboundSocketEvent event, JsonElement originator, Continuation<? super Unit> continuation);

    /**
     * Unlike sendMessage, this delivers a String response through the continuation.
     */
    Object sendRequest(OutboundSocketEvent event, JsonElement originator, Continuation<? super String> continuation);

    <T> Object requestTyped(OutboundSocketEvent event, JsonElement originator, Continuation<? super T> continuation);

    Object fetchValue(JsonObject message, Continuation<? super String> continuation);

    void subscribe(InboundSocketEvent event, ChannelHandler handler);

    /**
     * The response comes wrapped in a Result, so a failure arrives as an SdkError value.
     */
    Object sendForResult(OutboundSocketEvent event, JsonElement originator,
            Continuation<? super Result<String, SdkError>> continuation);

    void setListener(ParticipantMetadata listener);
}
