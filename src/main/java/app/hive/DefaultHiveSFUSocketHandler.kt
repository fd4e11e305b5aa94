/*
 * Maps each media-server operation onto one socket event on the injected SocketApi. Each request
 * message is encoded to bytes and sent under its event id. Commands that need no answer go through
 * send. Calls that need an answer go through requestResponse, and the reply bytes are decoded into
 * the matching response type. Most failures are logged rather than rethrown and reach the caller
 * as false or null, so callers must read null or false as failure. The class holds no state of its
 * own besides the socket service.
 */
package app.hive

import webrtc.CreateTransportRequest
import webrtc.CreateTransportResponse
import webrtc.SessionDescriptionRequest
import media.edge.CloseConsumerRequest
import media.edge.CloseProducerRequest
import media.edge.CloseProducerResponse
import media.edge.ConsumeRequest
import media.edge.ConsumeResponse
import media.edge.ConsumerToggleRequest
import media.edge.KickAllPeersRequest
import media.edge.KickAllPeersResponse
import media.edge.KickPeerRequest
import media.edge.KickPeerResponse
import media.edge.LeaveRoomRequest
import media.edge.LeaveRoomResponse
import media.edge.ProduceRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest
import logging.SdkLogger
import socket.SocketApi
import socket.SocketEvents

class DefaultHiveSFUSocketHandler(private val socketService: SocketApi):
    HiveSFUSocketHandler {

    /**
     * Returns true only when the reply decodes and its status equals "success" exactly, so
     * "SUCCESS" or any other text gives false. A null reply or undecodable bytes also give false.
     * requestResponse is called outside any try, so an exception it throws propagates to the
     * caller.
     */
    override suspend fun kickPeer(participantId: String): Boolean {
        SdkLogger.debug("HiveSFUSocketHandler::kickPeer $participantId")
        val response = socketService.requestResponse(
            SocketEvents.Event.KICK_PEER.id,
            KickPeerRequest(participantId).encode()
        ) ?: run {
            SdkLogger.warn("HiveSFUSocketHandler::kickPeer::socket response is null")
            return false
        }
        val kickPeerResponse = try {
            KickPeerResponse.ADAPTER.decode(response)
        } catch (exception: Exception) {
            SdkLogger.warn("HiveSFUSocketHandler::kickPeer::failed to decode KickPeerResponse")
            return false
        }
        return kickPeerResponse.status == "success"
    }

    /**
     * Follows the same pattern as kickPeer, with no participant id. The local named
     * kickPeerResponse holds the decoded KickAllPeersResponse.
     */
    override suspend fun kickAll(): Boolean {
        SdkLogger.debug("HiveSFUSocketHandler::kickAll")
        val response = socketService.requestResponse(
            SocketEvents.Event.KICK_ALL.id,
            KickAllPeersRequest().encode()
        ) ?: run {
            SdkLogger.warn("HiveSFUSocketHandler::kickAll::socket response is null")
            return false
        }
        val kickPeerResponse = try {
            KickAllPeersResponse.ADAPTER.decode(response)
        } catch (exception: Exception) {
            SdkLogger.warn("HiveSFUSocketHandler::kickAll::failed to decode KickAllPeersResponse")
            return false
        }
        return kickPeerResponse.status == "success"
    }

    /**
     * Sends without awaiting a reply, so the caller cannot learn whether the server applied the
     * toggle. Only exceptions thrown while encoding or sending are caught and logged.
     */
    override suspend fun toggleProducer(request: ProducerToggleRequest) {
        try {
            socketService.send(
                SocketEvents.Event.TOGGLE_PRODUCER.id,
                ProducerToggleRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on toggle producer: ${e.message}")
        }
    }

    /**
     * Returns null both when the socket gives no reply and when decoding fails.
     */
    override suspend fun closeProducer(request: CloseProducerRequest): CloseProducerResponse? {
        try {
            val response = socketService.requestResponse(
                SocketEvents.Event.CLOSE_PRODUCER.id,
                CloseProducerRequest.ADAPTER.encode(request)
            )
            // The !! turns a null reply into a NullPointerException, which the catch below
            // handles, so a missing reply and a malformed reply end the same way.
            return CloseProducerResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on close producer: ${e.message}")
        }
        // Reached only through the catch, because the try returns on success.
        return null
    }

    /**
     * Sends the session description without waiting for an answer, and this method returns
     * nothing.
     */
    override suspend fun renegotiateSessionDescription(request: SessionDescriptionRequest) {
        try {
            socketService.send(
                SocketEvents.Event.RENEGOTIATE_SESSION_DESCRIPTION.id,
                SessionDescriptionRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on renegotitate session description: ${e.message}")
        }
    }

    /**
     * Uses the same request, decode and null-on-failure flow as closeProducer. A null result means
     * the producer was not confirmed.
     */
    override suspend fun produce(request: ProduceRequest): ProducerCreateResponse? {
        try {
            val response = socketService.requestResponse(
                SocketEvents.Event.PRODUCE.id,
                ProduceRequest.ADAPTER.encode(request)
            )
            return ProducerCreateResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on produce: ${e.message}")
        }
        return null
    }

    override suspend fun consume(request: ConsumeRequest): ConsumeResponse? {
        try {
            val response = socketService.requestResponse(
                SocketEvents.Event.CONSUME.id,
                ConsumeRequest.ADAPTER.encode(request)
            )
            return ConsumeResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on consume: ${e.message}")
        }
        return null
    }

    /**
     * Fire-and-forget, like toggleProducer: any reply is not read, and only encode or send
     * exceptions are logged.
     */
    override suspend fun closeConsumer(request: CloseConsumerRequest) {
        try {
            socketService.send(
                SocketEvents.Event.CLOSE_CONSUMER.id,
                CloseConsumerRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on close consumer: ${e.message}")
        }
    }

    /**
     * Encodes through ConsumerToggleRequest.ADAPTER and sends without awaiting a reply, with
     * errors only logged.
     */
    override suspend fun toggleConsumer(consumerToggleRequest: ConsumerToggleRequest) {
        try {
            socketService.send(
                SocketEvents.Event.TOGGLE_CONSUMER.id,
                ConsumerToggleRequest.ADAPTER.encode(consumerToggleRequest)
            )
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on toggle consumer: ${e.message}")
        }
    }

    /**
     * Returns null if the server does not answer or the reply cannot be decoded. Callers cannot
     * tell those two cases apart.
     */
    override suspend fun leaveRoom(request: LeaveRoomRequest): LeaveRoomResponse? {
        try {
            val response = socketService.requestResponse(
                SocketEvents.Event.LEAVE_ROOM.id,
                LeaveRoomRequest.ADAPTER.encode(request)
            )
            return LeaveRoomResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on leave room: ${e.message}")
        }
        return null
    }

    /**
     * Requests a WebRTC transport and decodes the reply. A null result covers a missing reply, a
     * decode error or an exception from the socket call.
     */
    override suspend fun createTransport(request: CreateTransportRequest): CreateTransportResponse? {
        try {
            val response = socketService.requestResponse(
                SocketEvents.Event.CREATE_WEBRTC_TRANSPORT.id,
                CreateTransportRequest.ADAPTER.encode(request)
            )
            return CreateTransportResponse.ADAPTER.decode(response!!)
        } catch (e: Exception) {
            SdkLogger.error("HiveSocketHandler: Error on create transport: ${e.message}")
        }
        return null
    }

}
