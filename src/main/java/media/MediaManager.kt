package media

import hive.HiveConsumer
import hive.HiveConsumerOptions
import hive.HiveInternalEvent
import hive.HivePeers
import io.evbenor.core.network.models.IceServerData
import kotlinx.coroutines.flow.Flow
import to.g1_2

/** The edge ("hive") media room as the meeting client drives it (the media layer implements it). */
interface MediaManager {
    val internalEvents: Flow<HiveInternalEvent>
    val consumers: Map<String, HiveConsumer>
    val producerIdToConsumerIdMap: MutableMap<String, String>
    suspend fun init()
    suspend fun prepare()
    suspend fun resetState()
    suspend fun stopProducers()
    suspend fun stopConsumers()
    suspend fun setupTransports()
    suspend fun consume(options: HiveConsumerOptions)
    suspend fun shareMic(track: g1_2?)
    suspend fun shareCam(track: g1_2?)
    fun getSelfTracks(): Pair<g1_2?, g1_2?>
    suspend fun pauseConsumer(id: String)
    suspend fun resumeConsumer(id: String)
    suspend fun closeConsumer(id: String)
    suspend fun closePeerConsumers(peerId: String)
    suspend fun closeProducers(reason: String)
    suspend fun activatePeer(peerId: String)
    fun getPeers(): HivePeers
    suspend fun createSendTransport(params: Any?, iceServers: List<IceServerData>)
    suspend fun createRecvTransport(params: Any?, iceServers: List<IceServerData>)
    suspend fun recreateVideoProducers(videoTrack: g1_2?, screenShareTrack: g1_2?)
    suspend fun setProducerState(type: String, paused: Boolean)
    suspend fun muteSelfAudio()
    suspend fun clearConsumers(peerId: String?)
}

/** The local tracks, audio routing and own producers of the media layer. */
interface IHive {
    val localMedia: LocalMedia
    val audioRouter: AudioRouter
    val producers: List<Producer>

    fun handlePeerLeave(peerId: String)
    fun handleProducerClose(producerId: String, reason: Any?)
    fun onProducerResumed(producerId: String)
    fun onProducerPaused(producerId: String)
    suspend fun reset()

    interface Producer {
        val id: String
        fun resume()
        fun pause()
    }

    interface LocalMedia {
        val audioTrack: g1_2?
        val videoTrack: g1_2?
        val screenShareTrack: g1_2?
        fun onRoomJoined()
    }

    interface AudioRouter {
        fun stop()
    }
}
