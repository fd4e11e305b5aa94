package media

import controllers.Controller
import inbound.WebSocketConsumerClosedModel
import inbound.WebSocketConsumerModel
import io.evbenor.core.network.models.IceServerData
import zaltevio.RouterCapabilitiesModel
import zaltevio.WebRtcCreateTransportModel

/** Media over the room node's transports (the media layer implements it). */
interface SfuUtils {
    suspend fun enableAudio()
    suspend fun disableAudio()
    suspend fun enableVideo()
    suspend fun disableVideo()
    fun state(): Pair<Any?, Any?>
    suspend fun setup(routerCapabilities: RouterCapabilitiesModel)
    suspend fun createConsumerTransport(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    suspend fun createProducerTransport(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
}

/** The room node's media backend as the meeting client drives it. */
interface MediaBackend : SfuUtils {
    suspend fun init(controller: Controller)
    fun onProducerClosed(producerId: String)
    fun addConsumer(consumer: WebSocketConsumerModel, onAdded: () -> Unit)
    fun removeConsumer(consumer: WebSocketConsumerClosedModel)
    suspend fun connectMediaIfNeeded()
    suspend fun stop()
    suspend fun closeTransports()
    suspend fun disconnect()
    suspend fun cleanup()
}
