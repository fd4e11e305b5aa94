package controllers

import app.chat.network.ChatConnection
import events.ControllerLifecycle
import events.EventEmitter
import java.util.Timer
import kotlin.concurrent.timer
import socket.SocketApi

/** What the socket supervision needs of the container: both sockets, the peer and the meeting. */
interface ConsumerPeerInfo {
    val meetingInfo: TransportStats
    val peerInfo: ControllerContainer.PeerInfo
    val chatConnection: ChatConnection
    val socketApi: SocketApi
    val lifecycleEmitter: EventEmitter<ControllerLifecycle>
    val transitionConfig: ControllerContainer.TransitionConfig
    val connectionController: TransportStateListener
    suspend fun fetchPeerId(): String
}

/** Runs the refresh on every interval of the config until the meeting is released. */
class DefaultTransitionWrapper(config: ControllerContainer.TransitionConfig, refresh: () -> Unit) {
    private val timer: Timer = timer("meeting-refresh", true, config.refreshIntervalMillis, config.refreshIntervalMillis) { refresh() }

    fun cancel() = timer.cancel()
}
