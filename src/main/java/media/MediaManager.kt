package media

import api.TransportParams
import app.hive.HiveSFUSocketHandler
import io.evbenor.core.network.models.IceServerData
import kotlinx.coroutines.flow.MutableSharedFlow
import transport.ConnectionState
import transport.Consumer
import transport.ConsumerPayload
import webrtc.AudioTrack
import webrtc.MediaStreamTrack
import webrtc.VideoStreamTrack

/** The edge ("hive") media room as the meeting client drives it ([DyteHive]). */
interface MediaManager : SfuUtils {
    fun getSocketHandler(): HiveSFUSocketHandler
    fun getPeerIds(): MutableMap<String, String>
    fun getTracks(): Pair<AudioTrack?, VideoStreamTrack?>
    suspend fun shareMic(track: MediaStreamTrack?)
    suspend fun refreshTracks()
    suspend fun setupTransports(iceServers: List<IceServerData>?)
    suspend fun createWebRtcTransportProd(transportParams: TransportParams?, iceServers: List<IceServerData>)
    suspend fun createWebRtcTransportRecv(transportParams: TransportParams?, iceServers: List<IceServerData>)
    fun removeProducer(type: String, stopTrack: Boolean?)
    suspend fun shareCam(track: MediaStreamTrack?)
    fun handlePauseConsumer(id: String)
    fun handleResumeConsumer(id: String)
    fun init()
    suspend fun cleanupTransport()
    suspend fun consumePeer(peerId: String)
    suspend fun closeConsumer(id: String, force: Boolean?)
    suspend fun pauseMic()
    suspend fun handleNewConsumer(payload: ConsumerPayload)
    suspend fun cleanupConsumers(peerId: String?)
    suspend fun cleanupConsumersAll()
    suspend fun cleanupProducers(reason: String?)
    suspend fun resetVideoProducers(camTrack: MediaStreamTrack?, screenTrack: MediaStreamTrack?)
    fun switchCamera()
    fun getConsumers(): MutableMap<String, Consumer>
    fun getConnectionStates(): MutableSharedFlow<ConnectionState>
}
