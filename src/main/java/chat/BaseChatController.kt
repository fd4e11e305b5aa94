/*
 * Keeps one chat room's message list and checks every outgoing text, image and file message
 * against four permission flags before passing it to the subclass's abstract server calls. An
 * empty user list means a public message and is checked against the public flags; a non-empty list
 * means a private message to those users and is checked against the private flags. Images and
 * files are resolved from a Uri through the platform utils and uploaded through chatFileUploader,
 * and the resulting upload id goes to uploadImageMessage or uploadFileMessage. Joining the room
 * loads the message history, which replaces the list and notifies listeners, while subclasses add
 * single messages through addMessage.
 */
package chat

import android.net.Uri
import api.ChatApi
import base.BaseListenerHolder
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import listeners.ChatListener
import logging.SdkLogger
import media2.PlatformFile
import media2.PlatformUtilsProvider
import upload.PendingUpload
import waitlist.ChatMessage

/** @suppress */
abstract class BaseChatController(
    private val platformUtils: PlatformUtilsProvider,
    
    private val publicTextPermitted: Boolean,
    private val publicFilePermitted: Boolean,
    private val privateTextPermitted: Boolean,
    private val privateFilePermitted: Boolean,

    private val chatFileUploader: ChatFileUploader,
    private val scope: CoroutineScope,
) : BaseListenerHolder<ChatListener>(), ParticipantMetadata, ChatApi, controllers.ControllerContainer.ChatHooks {
    private var chatUuid: String? = null

    /**
     * Backing list behind getMessages. addMessage and replaceMessages change it in place, so
     * listeners always receive this same list instance.
     */
    private val messages = ArrayList<ChatMessage>()
    private val pendingUploads = ArrayList<PendingUpload>()

    companion object {
        // Only JPEG and PNG MIME types may be sent as image messages. Any other type is rejected
        // before the upload starts.
        private val ALLOWED_IMAGE_TYPES = listOf("image/jpeg", "image/png")
    }

    /**
     * addMessage and replaceMessages both go through this getter, so an override changes which
     * list they modify and report to listeners.
     */
    open fun getMessages(): ArrayList<ChatMessage> = messages
    /**
     * @suppress
     */
    override fun setChatUuid(uuid: String) {
        this.chatUuid = uuid
        // Passes the same room id to the uploader that both the image and the file send paths use.
        chatFileUploader.setRoomUuid(uuid)
    }

    override suspend fun loadChatMessages() {
        try {
            val remote: List<ChatMessage> = fetchMessages()
            // This line runs only if the fetch succeeds. If the fetch throws, the catch only logs
            // the error, so the current list stays as it is and listeners are not notified.
            replaceMessages(remote)
        } catch (error: Exception) {
            SdkLogger.logException("VexaChat::loadChatMessages::error", error)
        }
    }

    override fun onRoomJoined() {
        // The history load runs on the injected scope, so the join callback returns without
        // waiting for the network.
        scope.launch { loadChatMessages() }
    }

    override fun onJoined() = onRoomJoined()

    override fun setRoomState(state: String) {}

    /**
     * Callers need not handle the declared IOException here, because loadChatMessages catches any
     * exception this throws.
     */
    @Throws(IOException::class)
    protected abstract suspend fun fetchMessages(): List<ChatMessage>

    protected abstract suspend fun sendTextMessageToServer(message: String, users: List<String>)

    protected abstract suspend fun uploadImageMessage(uploadId: String, users: List<String>)

    protected abstract suspend fun uploadFileMessage(
        uploadId: String,
        name: String,
        size: Long,
        users: List<String>,
    )

    /**
     * The file is uploaded first. Only a Success result sends the chat message, which carries the
     * upload id plus the local file's name and size.
     */
    private suspend fun sendFileMessageInternal(file: PlatformFile, users: List<String>) {
        when (val uploadResult: ChatFileUploader.UploadResult = chatFileUploader.uploadFile(file)) {
            is ChatFileUploader.UploadResult.Success -> uploadFileMessage(
                uploadId = uploadResult.uploadId,
                name = file.name,
                size = file.size,
                users = users,
            )
            is ChatFileUploader.UploadResult.Failure -> {
                SdkLogger.error("VexaChat::sendFileMessage::failure_upload_file")
                // On a Failure result, the error is logged and then rethrown as a generic
                // Exception, so the caller of sendFileMessage sees the failure.
                throw Exception("Failed to upload file")
            }
            else -> Unit
        }
    }

    private suspend fun sendImageMessageInternal(file: PlatformFile, users: List<String>) {
        // The type check runs before the upload, so an unsupported image never reaches the
        // uploader.
        if (!ALLOWED_IMAGE_TYPES.contains(file.mimeType)) {
            SdkLogger.error("sendImageMessage::image_type_not_supported")
            throw UnsupportedOperationException("Unsupported image file found -> ${file.mimeType}")
        }

        when (val uploadResult: ChatFileUploader.UploadResult = chatFileUploader.uploadFile(file)) {
            is ChatFileUploader.UploadResult.Success -> {
                uploadImageMessage(uploadResult.uploadId, users)
            }
            is ChatFileUploader.UploadResult.Failure -> {
                SdkLogger.error("VexaChat::sendImageMessage::${uploadResult.reason}")
                throw Exception("Failed to upload image")
            }
            else -> Unit
        }
    }

    /**
     * @suppress
     */
    open suspend fun sendFileMessage(uri: Uri, users: List<String>) {
        SdkLogger.info("VexaChat::sendFileMessage")

        // The permission check depends on the list. For example, users = [] with
        // publicFilePermitted = false throws here. users = ["u1"] is checked against
        // privateFilePermitted instead.
        if (users.isEmpty()) {
            if (!publicFilePermitted) {
                SdkLogger.info("VexaChat::sendFileMessageToPeers::chat_permission_denied")
                throw UnsupportedOperationException("not allowed to send file message")
            }
        } else {
            if (!privateFilePermitted) {
                SdkLogger.info("VexaChat::sendFileMessageToPeers::private_chat_permission_denied")
                throw UnsupportedOperationException("not allowed to send file message to selected peers")
            }
        }
        // The Uri is resolved only after the permission check passes, so a denied call never
        // touches the file.
        val file: PlatformFile? = platformUtils.getPlatformUtils().getPlatformFile(uri)
        if (file == null) {
            SdkLogger.info("VexaChat::sendFileMessageToPeers::chat_read_file_failed")
            throw Exception("Requested file doesn't exist or is missing read permission")
        }
        sendFileMessageInternal(file, users)
    }
    /**
     * @suppress
     */
    open suspend fun sendImageMessage(uri: Uri, users: List<String>) {
        SdkLogger.info("VexaChat::sendImageMessage")

        // Image messages are gated by the same file permission flags as file messages. There are
        // no image-specific flags.
        if (users.isEmpty()) {
            if (!publicFilePermitted) {
                SdkLogger.error("VexaChat::sendImageMessageToPeers::permission_denied")
                throw UnsupportedOperationException("not allowed to send file message")
            }
        } else {
            if (!privateFilePermitted) {
                SdkLogger.error("VexaChat::sendImageMessageToPeers::permission_denied")
                throw UnsupportedOperationException("not allowed to send file message to selected peers")
            }
        }
        val file: PlatformFile? = platformUtils.getPlatformUtils().getPlatformFile(uri)
        if (file == null) {
            SdkLogger.error("VexaChat::sendImageMessage::required_argument_image_can_not_be_empty")
            throw Exception("Requested image doesn't exist or is missing read permission")
        }
        sendImageMessageInternal(file, users)
    }
    /**
     * @suppress
     */
    open suspend fun sendTextMessageToPeers(message: String, users: List<String>) {
        SdkLogger.info("VexaChat::sendTextMessage")
        if (users.isEmpty()) {
            if (!publicTextPermitted) {
                SdkLogger.error("VexaChat::sendMessageToPeers::public_chat_permission_denied")
                throw UnsupportedOperationException("not allowed to send text message")
            }
        } else {
            if (!privateTextPermitted) {
                SdkLogger.error("VexaChat::sendMessageToPeers::private_chat_permission_denied")
                throw UnsupportedOperationException("not allowed to send text message to selected peers")
            }
        }

        // The emptiness check comes after the permission check, so a denied empty message reports
        // the permission error. A message of only spaces is not empty and passes this check.
        if (message.isEmpty()) {
            SdkLogger.error("VexaChat::sendTextMessage::message_can_not_be_empty")
            throw IllegalArgumentException("message can not be empty")
        }
        sendTextMessageToServer(message, users)
    }
    /**
     * @suppress
     */
    override suspend fun sendTextMessage(message: String) {
        // This is always a public send, so it is subject to publicTextPermitted only.
        sendTextMessageToPeers(message, emptyList())
    }

    /**
     * Converts a time in seconds to milliseconds before formatting; for example, 60 becomes 60000.
     * A null time throws IllegalStateException.
     */
    protected fun formatTime(time: Long?): String =
        platformUtils.getPlatformUtils().getDisplayTime((time ?: error("Message time is null")) * 1000)

    /**
     * @suppress
     */
    protected fun addMessage(newMessage: ChatMessage) {
        // The message is appended before listeners are called. Each listener then gets
        // onMessageAdded with the new message, followed by onMessagesChanged with the whole list.
        getMessages().add(newMessage)
        notifyListeners {
            it.onMessageAdded(newMessage)
            it.onMessagesChanged(getMessages())
        }
    }
    /**
     * @suppress
     */
    protected fun replaceMessages(newMessages: List<ChatMessage>) {
        // The list is cleared and refilled rather than replaced, so references that listeners
        // already hold see the new contents.
        getMessages().clear()
        getMessages().addAll(newMessages)
        // An empty result also clears the list, and listeners are told of it.
        notifyListeners {
            it.onMessagesChanged(getMessages())
        }
    }
}
