/*
 * Bridges a chat controller to a room-node socket: outgoing text, image and file messages become
 * JSON payloads sent as chat events, and incoming socket events become chat message objects.
 * Construction subscribes two socket handlers, one for a single new message and one for a full
 * message list, so events are handled as soon as the object is built. History is pulled on demand
 * through a typed request and parsed by the same converter the handlers use, which maps a numeric
 * type code to a text, image or file message. Messages with recipients are only logged and
 * dropped.
 */
package app.chat

import app.chat.network.ChannelFactory
import app.chat.network.ChannelHandler
import app.chat.network.RoomNodeSocketService
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import chat.BaseChatController
import chat.ChatFileUploader
import chat.MessageType
import kotlinx.coroutines.CoroutineScope
import media2.PlatformUtilsProvider
import logging.SdkLogger as AppLogger
import waitlist.ChatMessage
import waitlist.FileChatMessage
import waitlist.ImageChatMessage
import waitlist.TextChatMessage
import events.InboundSocketEvent
import events.OutboundSocketEvent
import envelope.SocketEnvelope
import inbound.WebSocketChatMessage
import inbound.WebSocketChatMessagesModel

class ChatRoomNodeController(
    private val platformUtilsProvider: PlatformUtilsProvider,
    publicTextPermitted: Boolean,
    publicFilePermitted: Boolean,
    privateTextPermitted: Boolean,
    privateFilePermitted: Boolean,
    private val peerID: String,
    private val displayName: String,
    private val roomNodeSocket: RoomNodeSocketService,
    private val socketIoMessageResponseParser: ChannelFactory,
    chatFileUploader: ChatFileUploader,
    scope: CoroutineScope,
) : BaseChatController(
    platformUtils = platformUtilsProvider,
    publicTextPermitted = publicTextPermitted,
    publicFilePermitted = publicFilePermitted,
    privateTextPermitted = privateTextPermitted,
    privateFilePermitted = privateFilePermitted,
    chatFileUploader = chatFileUploader,
    scope = scope,
) {
    init {
        // Runs after the base constructor and after the constructor properties are assigned, so
        // roomNodeSocket is already set when the subscriptions are made.
        registerSocketHandlers()
    }

    override suspend fun fetchMessages(): List<ChatMessage> {
        AppLogger.info("DyteChat::getChatMessages::")
        // The request is made untyped and then cast, so any response that is not a
        // WebSocketChatMessagesModel throws ClassCastException out of this suspend call.
        val response = roomNodeSocket.requestTyped<Any?>(OutboundSocketEvent.GET_CHAT_MESSAGES, null)
            .let { it as WebSocketChatMessagesModel }
        return parseChatMessages(response.messages)
    }

    override suspend fun sendTextMessageToServer(
        message: String,
        recipients: List<String>
    ) {
        AppLogger.info("DyteChat::sendTextMessageToSocket::")
        // Private sends are not carried over this socket: a non-empty recipient list is logged and
        // the method returns without sending, and the caller gets no error.
        if (recipients.isNotEmpty()) {
            AppLogger.warn("DyteChat::sendTextMessage::private_chat_unsupported")
            return
        }

        // The type code tells receivers which fields to expect; text travels under message, while
        // the image and file payloads carry link instead.
        val payload = buildJsonObject {
            put("userId", peerID)
            put("displayName", displayName)
            put("type", MessageType.TEXT.code)
            put("message", message)
            put("time", platformUtilsProvider.getPlatformUtils().getCurrentTime())
        }

        sendSocketMessage(payload)
    }

    override suspend fun uploadImageMessage(
        link: String,
        recipients: List<String>
    ) {
        AppLogger.info("DyteChat::sendImageMessageSocket::")
        if (recipients.isNotEmpty()) {
            AppLogger.warn("sendImageMessageSocket::private_chat_unsupported")
            return
        }

        val payload = buildJsonObject {
            put("userId", peerID)
            put("displayName", displayName)
            put("type", MessageType.IMAGE.code)
            put("link", link)
            put("time", platformUtilsProvider.getPlatformUtils().getCurrentTime())
        }

        sendSocketMessage(payload)
    }

    override suspend fun uploadFileMessage(
        link: String,
        name: String,
        size: Long,
        recipients: List<String>
    ) {
        if (recipients.isNotEmpty()) {
            AppLogger.warn("DyteChat::sendFileMessageSocket::private_chat_unsupported")
            return
        }

        // File payloads add name and size alongside link, matching the fields toChatMessage reads
        // back for a file message.
        val payload = buildJsonObject {
            put("userId", peerID)
            put("displayName", displayName)
            put("type", MessageType.FILE.code)
            put("link", link)
            put("name", name)
            put("size", size)
            put("time", platformUtilsProvider.getPlatformUtils().getCurrentTime())
        }

        sendSocketMessage(payload)
    }

    /**
     * A null list yields an empty result. Each message is converted on its own, so one that fails
     * is logged and skipped while the rest keep their order; for input types 0, 7, 1 the output
     * holds a text and an image message.
     */
    private fun parseChatMessages(messages: List<WebSocketChatMessage>?): List<ChatMessage> {
        val output = mutableListOf<ChatMessage>()
        messages?.forEach { message ->
            try {
               output += message.toChatMessage()
            } catch (ex: Exception) {
                AppLogger.logException("ChatSocketHandler::getChatMessagesSocketIO::error", ex)
            }
        }
        return output
    }

    private suspend fun sendSocketMessage(payload: JsonObject) {
        roomNodeSocket.sendMessage(OutboundSocketEvent.SEND_CHAT_MESSAGE, payload)
    }

    private fun registerSocketHandlers() {
        // Handles one pushed message. The payload cast sits outside the try, so only conversion
        // errors, such as an unknown type or a text message with null text, are caught and
        // printed, and that message is then not added.
        roomNodeSocket.subscribe(InboundSocketEvent.WEB_SOCKET_ON_CHAT_MESSAGE,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    AppLogger.info("DyteChat::onMessageEvent::on chat message")
                    val chatEvent = envelope.payload as WebSocketChatMessage
                    try {
                        val chatMessage: ChatMessage =
                            chatEvent.toChatMessage()

                        addMessage(chatMessage)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            })

        // Handles a pushed full list: it goes through parseChatMessages, so bad entries are
        // dropped, and the result is passed to replaceMessages rather than added one by one.
        roomNodeSocket.subscribe(InboundSocketEvent.WEB_SOCKET_ON_CHAT_MESSAGES,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    AppLogger.info("DyteChat::onMessageEvent::on chat messages")
                    val eventChat = envelope.payload as WebSocketChatMessagesModel
                    val messages = parseChatMessages(eventChat.messages)
                    replaceMessages(messages)
                }
            })
    }

    /**
     * Maps the numeric type code: 0 is text, 1 is image, 2 is file, and anything else throws.
     * Every result is marked as not from self, with isPrivate left null.
     */
    private fun WebSocketChatMessage.toChatMessage(): ChatMessage {
        return when (type) {
            // Text is the only required field: a null text makes checkNotNull throw
            // IllegalStateException.
            0 ->
                TextChatMessage(
                    userId = userId,
                    displayName = displayName,
                    isSelf = false,
                    isPrivate = null,
                    message = checkNotNull(text) { "Text message is null" },
                    formattedTime = formatTime(time)
                )
            // A missing link becomes an empty uri instead of failing.
            1 ->
                ImageChatMessage(
                    userId = userId,
                    displayName = displayName,
                    isSelf = false,
                    isPrivate = null,
                    uri = link.orEmpty(),
                    formattedTime = formatTime(time)
                )
            // Missing file fields fall back to empty strings and a size of 0, so a file message
            // always converts.
            2 ->
                FileChatMessage(
                    userId = userId,
                    displayName = displayName,
                    isSelf = false,
                    isPrivate = null,
                    fileName = name.orEmpty(),
                    formattedTime = formatTime(time),
                    uri = link.orEmpty(),
                    size = size ?: 0L
                )
            else -> {
                // Reached for any code outside 0..2, such as 3; both callers catch this and drop
                // the message.
                throw UnsupportedOperationException("Message type $type not supported")
            }
        }
    }

    companion object
}
