package api

/** The meeting chat's history and its public text message. */
interface ChatApi {
    suspend fun loadChatMessages()
    suspend fun sendTextMessage(message: String)
}
