package media

import controllers.ControllerContainer
import inbound.WebSocketConsumerClosedModel
import inbound.WebSocketConsumerModel
import io.evbenor.core.network.models.IceServerData
import tracks.VideoStreamTrack
import webrtcmodels.RouterRtpCapabilitiesModel
import webrtcmodels.WebRtcTransportModel

/** Turning one's own microphone and camera on and off, on either media path. */
interface SfuUtils {
    suspend fun muteSelfAudio(): Boolean
    suspend fun unmuteSelfAudio(): Boolean
    suspend fun muteSelfVideo(): Boolean
    suspend fun unmuteSelfVideo(): Boolean
    suspend fun leaveCall()
}

/** Media over the room node's transports ([SfuMediaManager]). */
interface MediaBackend : SfuUtils {
    fun init(controllerContainer: ControllerContainer)
    suspend fun loadLocalTracks()
    suspend fun produceMedia()
    suspend fun cleanupTransports()
    suspend fun cleanupProducers(meetingId: String)
    fun getCamProducerTrackPair(): Pair<Any?, VideoStreamTrack?>
    fun releaseLocalVideo()
    suspend fun createSendTransport(transportModel: WebRtcTransportModel, list: List<IceServerData>)
    suspend fun createRecvTransport(transportModel: WebRtcTransportModel, list: List<IceServerData>)
    suspend fun loadRouterRtpCapabilities(routerRtpCapabilities: RouterRtpCapabilitiesModel)
    fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit)
    suspend fun handleCloseProducer(producerId: String)
    fun handleConsumerClosed(webSocketConsumerModel: WebSocketConsumerClosedModel)
    suspend fun cleanupConsumers()
}
