package controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import listeners.RoomListener
import logging.SdkLogger as Logger
import media.IHive
import messageevents.BroadcastMessage
import models.ParticipantType
import peerevents.PeerJoinedBroadcastResponse
import producerevents.ProducerToggle
import rooms.RoomInfo
import socket.MessageListener
import socket.SocketProtocol.SocketEvents
import socket.SocketService
import socketmodels.CamelotSocketNetworkQuality
import socketmodels.WebSocketMeetingPeerPermissions
import inbound.WebSocketMeetingPeerUser

class HiveController(
    val controllerContainer: ControllerContainer,
    private val socketService: SocketService,
    private val localPeerId: String,
    private val scope: CoroutineScope,
) {
    private val logger = Logger

    /**
     * The cast runs on first use of hive, so a mediaUtils that is not an IHive fails there with
     * ClassCastException rather than at construction.
     */
    private val hive: IHive by lazy {
        controllerContainer.mediaUtils as IHive
    }

    /**
     * Read from socketService on every access, so each event sees the current join state.
     */
    private val isJoined get() = socketService.isJoined()

    fun completeJoinRoom(
        roomInfo: RoomInfo,
        roomListener: RoomListener?,
        isWaitlisted: Boolean,
        onRoomJoined: () -> Unit,
        onWaitlisted: () -> Unit,
    ) {
        // Falls back to a listener that only runs the interface defaults
        controllerContainer.roomEvents.addListener(roomListener ?: object : RoomListener {})
        controllerContainer.roomEvents.notify { it.onRoomInfo(roomInfo) }

        // A waitlisted join reports WAITING synchronously, and only onWaitlisted runs;
        // onRoomJoined is never called on that path.
        if (isWaitlisted) {
            controllerContainer.meetingEvents.notify { it.onStateChanged(ParticipantType.WAITING) }
            scope.launch {
                onWaitlisted()
            }
        } else {
            scope.launch {
                onRoomJoined()
            }
        }
    }

    fun handleSocketEvents() {
        val onPeerJoinedBroadcast = object : MessageListener {
            override fun onEvent(eventId: Int, messageId: String, payload: ByteArray?) {
                scope.launch {
                    logger.info("HiveDebug: Peer Joined Broadcast")

                    // Broadcasts arriving before the socket reports joined are dropped, not
                    // queued.
                    if (!isJoined) return@launch

                    try {
                        val adapter = PeerJoinedBroadcastResponse.ADAPTER
                        // A null payload throws here and is swallowed by the catch below, like any
                        // decode failure.
                        val peerJoinedBroadcastResponse = adapter.decode(payload!!)
                        val peer = peerJoinedBroadcastResponse.participant ?: return@launch
                        logger.info("HiveController: Got peer joined with Id: ${peer.id}")

                        // The server echoes our own join; skipping it keeps the local peer out of
                        // the remote participant list.
                        if (localPeerId == peer.id) {
                            return@launch
                        }
                        // Only id, picture and name come from the broadcast; every other field is
                        // a fixed default.
                        controllerContainer.participantController
                            .addPeerDefaulted(
                                WebSocketMeetingPeerUser(
                                    id = peer.id,
                                    userId = peer.picture ?: "",
                                    name = peer.name,
                                    pinned = false,
                                    network = CamelotSocketNetworkQuality(),
                                    roomJoined = true,
                                    permissions = WebSocketMeetingPeerPermissions(
                                        "",
                                        ""
                                    ),
                                    hiddenForParticipant = false
                                )
                            )
                        // Fired after the add so observers see the new peer.
                        controllerContainer.participantController.onRoomEvent()
                    } catch (e: Exception) {
                        logger.info("HiveController: Error in peer joined broadcast")
                    }
                }
            }
        }

        val onPeerLeaveBroadcast = object : MessageListener {
            override fun onEvent(eventId: Int, messageId: String, payload: ByteArray?) {
                // The payload is the peer id as UTF-8 text; a null payload is ignored.
                val peerId = payload?.decodeToString() ?: return
                scope.launch {
                    hive.handlePeerLeave(peerId)
                }
            }
        }

        val onPeerProducerCloseBroadcast = object : MessageListener {
            override fun onEvent(eventId: Int, messageId: String, payload: ByteArray?) {
                val producerId = payload?.decodeToString()
                scope.launch {
                    // With a null payload the coroutine still launches but does nothing.
                    producerId?.let { hive.handleProducerClose(it, null) }
                }
            }
        }

        val onPeerProducerToggleBroadcast = object : MessageListener {
            override fun onEvent(eventId: Int, messageId: String, payload: ByteArray?) {
                val producerToggle = ProducerToggle.ADAPTER.decode(payload!!)
                // A toggle aimed at the local peer disables our own media. Any kind other than
                // "audio" disables video. It returns before looking up remote producers.
                if (producerToggle.peerId == localPeerId) {
                    if (producerToggle.kind == "audio") {
                        scope.launch {
                            controllerContainer.selfController.disableAudio()
                        }
                    } else {
                        scope.launch {
                            controllerContainer.selfController.disableVideo()
                        }
                    }
                    return
                }

                // An unknown producer id is ignored. paused false resumes, true pauses, and hive
                // is told after the producer changes state.
                hive.producers.firstOrNull { it.id == producerToggle.producerId }?.let { producer ->
                    scope.launch {
                        if (!producerToggle.paused) {
                            producer.resume()
                            hive.onProducerResumed(producer.id)
                        } else {
                            producer.pause()
                            hive.onProducerPaused(producer.id)
                        }
                    }
                }
            }
        }

        val onMediaRoomTerminationBroadcast = object : MessageListener {
            override fun onEvent(eventId: Int, messageId: String, payload: ByteArray?) {
                logger.info("HiveController: Joined room terminated/closed")
                scope.launch {
                    // Only resets hive; no join request is sent from here.
                    reJoinRoom()
                }
            }
        }

        val onBroadcastMessage = object : MessageListener {
            override fun onEvent(eventId: Int, messageId: String, payload: ByteArray?) {
                val message = BroadcastMessage.ADAPTER.decode(payload!!)
                // Listeners get a HashMap copy of the message payload. Unlike the other handlers,
                // this notify runs on the socket callback's thread.
                val data = HashMap<String, Any>(message.payload)
                controllerContainer.meetingEvents.notify { it.onBroadcastMessage(message.type, data) }
            }
        }

        // Each handler is bound to a single event id.
        socketService.addListener(SocketEvents.PEER_JOINED.id, onPeerJoinedBroadcast)
        socketService.addListener(SocketEvents.PEER_LEAVE.id, onPeerLeaveBroadcast)
        socketService.addListener(SocketEvents.PEER_PRODUCER_CLOSE.id, onPeerProducerCloseBroadcast)
        socketService.addListener(SocketEvents.PRODUCER_TOGGLE.id, onPeerProducerToggleBroadcast)
        socketService.addListener(SocketEvents.MEETING_ENDED.id, onMediaRoomTerminationBroadcast)
        socketService.addListener(SocketEvents.BROADCAST_MESSAGE.id, onBroadcastMessage)
    }

    private suspend fun reJoinRoom() {
        hive.reset()
    }
}
