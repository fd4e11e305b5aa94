package socket

import ixtarix.ConnectionState

/** The edge socket as the controllers use it. */
interface SocketApi {
    fun refreshUrl(peerId: String)
    suspend fun connect()
    suspend fun send(type: Int, data: ByteArray?, peerId: String? = null)
    fun removeListener(type: Int, listener: MessageListener)
    fun addListener(type: Int, listener: MessageListener)
    suspend fun disconnect()
    suspend fun requestResponse(type: Int, data: ByteArray?, peerId: String? = null): ByteArray?
    fun addStateListener(listener: StateListener)
}

/** Receives the frames of one event id: the event, the frame's message id and its payload. */
interface MessageListener {
    fun onMessage(event: Int, messageId: String?, payload: ByteArray?)
}

interface StateListener {
    fun onConnectionStateChanged(newState: ConnectionState)
}
