package app.hive

import media.edge.CloseConsumerRequest
import media.edge.CloseProducerRequest
import media.edge.CloseProducerResponse
import media.edge.ConsumeRequest
import media.edge.ConsumeResponse
import media.edge.ConsumerToggleRequest
import media.edge.LeaveRoomRequest
import media.edge.LeaveRoomResponse
import media.edge.ProduceRequest
import media.edge.ProducerCreateResponse
import media.edge.ProducerToggleRequest
import webrtc.CreateTransportRequest
import webrtc.CreateTransportResponse
import webrtc.SessionDescriptionRequest

/** The edge media room's requests over the socket (the default handler sends them). */
interface HiveSFUSocketHandler {
    suspend fun kickPeer(participantId: String): Boolean
    suspend fun kickAll(): Boolean
    suspend fun toggleProducer(request: ProducerToggleRequest)
    suspend fun closeProducer(request: CloseProducerRequest): CloseProducerResponse?
    suspend fun renegotiateSessionDescription(request: SessionDescriptionRequest)
    suspend fun produce(request: ProduceRequest): ProducerCreateResponse?
    suspend fun consume(request: ConsumeRequest): ConsumeResponse?
    suspend fun closeConsumer(request: CloseConsumerRequest)
    suspend fun toggleConsumer(consumerToggleRequest: ConsumerToggleRequest)
    suspend fun leaveRoom(request: LeaveRoomRequest): LeaveRoomResponse?
    suspend fun createTransport(request: CreateTransportRequest): CreateTransportResponse?
}
