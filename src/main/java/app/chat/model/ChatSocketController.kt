/*
 * Sends and receives chat messages over a socket service, in room-wide or peer-targeted form.
 * Outgoing text, image and file messages are encoded as protobuf requests and sent to the listed
 * peers, or to the whole room when that list is empty. Incoming messages arrive through two
 * listeners registered at construction. Each listener launches a coroutine, decodes its envelope,
 * drops plugin messages and passes the converted message to addMessage. fetchMessages pulls the
 * history through a request-response call and skips entries that fail to convert.
 */
package app.chat.model

import chat.BaseChatController
import chat.ChatFileUploader
import chat.MessageType
import content.FileMessageContent
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import logging.SdkLogger as Logger
import media2.PlatformUtilsProvider
import proto.ChatMessageEnvelope
import proto.ChatMessagePayload
import proto.ChatMessagesResponse
import proto.PeerMessageRequest
import proto.PrivateChatMessageEnvelope
import proto.RoomMessageRequest
import socket.MessageListener
import socket.SocketService
import waitlist.ChatMessage
import waitlist.FileChatMessage
import waitlist.ImageChatMessage
import waitlist.TextChatMessage

internal class ChatSocketController(
  platformUtilsProvider: PlatformUtilsProvider,
  enableImages: Boolean,
  enableVideos: Boolean,
  enableFiles: Boolean,
  enableAudio: Boolean,
  private val socketService: SocketService,
  chatFileUploader: ChatFileUploader,
  scope: CoroutineScope,
) : BaseChatController(platformUtilsProvider, enableImages, enableVideos, enableFiles, enableAudio, chatFileUploader, scope) {

  /**
   * These must stay above the init block, because Kotlin runs property initializers and init
   * blocks in textual order; below it, subscribeToMessages would register null listeners.
   */
  private val roomMessageListener = RoomMessageListener(scope, this)
  private val peerMessageListener = PeerMessageListener(scope, this)

  /**
   * Packs the recipients, the numeric type and the text into one PeerMessageRequest and sends the
   * bytes under the peer action id.
   */
  private suspend fun sendMessageToPeers(
    messageType: Int,
    text: String,
    peers: List<String>,
  ) {
    val requestData = PeerMessageRequest.ADAPTER.encode(
      PeerMessageRequest(
        peers,
        messageType,
        text,
      ),
    )

    socketService.send(
      ChatAction.SEND_MESSAGE_TO_PEERS.id,
      requestData,
    )
  }

  /**
   * Same as the peer send but with no recipient list, so the server receives a room-wide message.
   */
  private suspend fun sendMessageToRoom(messageType: Int, text: String) {
    val requestData = RoomMessageRequest.ADAPTER.encode(
      RoomMessageRequest(messageType, text),
    )

    socketService.send(
      ChatAction.SEND_MESSAGE_TO_ROOM.id,
      requestData,
    )
  }

  init {
    subscribeToMessages()
  }

  private fun subscribeToMessages() {
    // Incoming pushes are matched by the same action ids used for sending, one listener per id.
    socketService.addListener(ChatAction.SEND_MESSAGE_TO_ROOM.id, roomMessageListener)
    socketService.addListener(ChatAction.SEND_MESSAGE_TO_PEERS.id, peerMessageListener)
  }

  /**
   * Any failure propagates to the caller: an unknown type, or a type 2 message whose JSON lacks
   * name, link or size (getValue throws). For example, content with name "a.pdf" and size 2048
   * gives a FileChatMessage with those values. Type 2 content is parsed once per field.
   */
  private fun ChatMessagePayload.toChatMessage(): ChatMessage {
    // Message types: 0 = text, 1 = image, 2 = file (JSON with name, size and link)
    return when (type) {
      0 -> TextChatMessage(
        userId,
        displayName,
        false,
        null,
        content,
        formatTime(time),
      )

      1 -> ImageChatMessage(
        userId,
        displayName,
        false,
        null,
        content,
        formatTime(time),
      )

      2 -> FileChatMessage(
        userId,
        displayName,
        false,
        null,
        Json.parseToJsonElement(content).jsonObject.getValue("name").jsonPrimitive.content,
        formatTime(time),
        Json.parseToJsonElement(content).jsonObject.getValue("link").jsonPrimitive.content,
        Json.parseToJsonElement(content).jsonObject.getValue("size").jsonPrimitive.long,
      )

      else -> throw UnsupportedOperationException("Message type $type not supported")
    }
  }

  /**
   * A null chatMessage or any plugin message is dropped silently. Decode and conversion errors are
   * logged rather than rethrown, so a bad payload ends only this handler call.
   */
  private fun handlePrivateChatMessage(payload: ByteArray) {
    try {
      val message =
        PrivateChatMessageEnvelope.ADAPTER.decode(
          payload,
        ).chatMessage ?: return

      if (message.pluginId != null) return

      addMessage(message.toChatMessage())
    } catch (e: Exception) {
      Logger.logException("ChatSocketHandler::getPrivateChatMessagesSocketService::error", e)
    }
  }

  /**
   * Room counterpart of handlePrivateChatMessage, decoding ChatMessageEnvelope with the same drop
   * and logging rules.
   */
  private fun handleChatMessage(payload: ByteArray) {
    try {
      val message =
        ChatMessageEnvelope.ADAPTER.decode(
          payload,
        ).chatMessage ?: return

      if (message.pluginId != null) return

      addMessage(message.toChatMessage())
    } catch (e: Exception) {
      Logger.logException("ChatSocketHandler::getChatMessagesSocketService::error", e)
    }
  }

  /**
   * The file's id, name and size go out as JSON text under the FILE type. An empty peerIds list
   * means the message goes to the room.
   */
  override suspend fun uploadFileMessage(id: String, name: String, size: Long, peerIds: List<String>) {
    val messageText = Json.encodeToString(
      FileMessageContent(
        id,
        name,
        size,
      ),
    )
    val messageType = MessageType.FILE.typeId
    if (peerIds.isNotEmpty()) {
      sendMessageToPeers(messageType, messageText, peerIds)
    } else {
      sendMessageToRoom(messageType, messageText)
    }
  }

  /**
   * The image id itself is sent as the message text.
   */
  override suspend fun uploadImageMessage(id: String, peerIds: List<String>) {
    if (peerIds.isNotEmpty()) {
      sendMessageToPeers(MessageType.IMAGE.typeId, id, peerIds)
    } else {
      sendMessageToRoom(MessageType.IMAGE.typeId, id)
    }
  }

  /**
   * A null response yields an empty list. Each message is converted separately, so one unsupported
   * entry is logged and skipped instead of losing the whole history.
   */
  @Throws(IOException::class)
  override suspend fun fetchMessages(): List<ChatMessage> = socketService.requestResponse(
    ChatAction.GET_MESSAGES.id,
    null,
  )?.let { bytearray ->
    ChatMessagesResponse.ADAPTER
      .decode(bytearray)
      .messages
      .mapNotNull {
        return@mapNotNull try {
          it.toChatMessage()
        } catch (e: Exception) {
          Logger.logException("ChatSocketHandler::getChatMessages::error", e)
          null
        }
      }
      .toList()
  }
    ?: emptyList()

  /**
   * Plain text is sent unchanged, to peers if any are listed, otherwise to the room.
   */
  override suspend fun sendTextMessageToServer(
    text: String,
    peerIds: List<String>,
  ) {
    if (peerIds.isNotEmpty()) {
      sendMessageToPeers(
        MessageType.TEXT.typeId,
        text,
        peerIds,
      )
    } else {
      sendMessageToRoom(MessageType.TEXT.typeId, text)
    }
  }

  /**
   * Ignores event and messageId, skips null payloads and runs decoding on the controller's scope
   * instead of the socket callback thread.
   */
  internal class RoomMessageListener(val scope: CoroutineScope, val controller: ChatSocketController) : MessageListener {
    override fun onMessage(
      event: Int,
      messageId: String?,
      payload: ByteArray?,
    ) {
      scope.launch {
        payload?.let {
          controller.handleChatMessage(it)
        }
      }
    }
  }

  /**
   * Handles peer pushes the same way as room pushes, through the private-envelope decoder.
   */
  internal class PeerMessageListener(
    val scope: CoroutineScope,
    val controller: ChatSocketController,
  ) : MessageListener {
    override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
      scope.launch {
        payload?.let {
          controller.handlePrivateChatMessage(it)
        }
      }
    }
  }
}
