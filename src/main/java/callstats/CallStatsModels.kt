package callstats

import models.StreamInfo
import to.o0_2

/** Turns a transport's raw WebRTC stats into producer and consumer stats, and tracks freezes. */
interface StatsProcessor<P, C, S, I> {
    fun buildReport(statsList: List<o0_2>, statsTypeFilter: List<String>, ownerId: String = ""): StatsReport
    fun removeConsumer(consumer: C)
    fun removeProducer(producer: P)
    fun trackConsumer(consumer: C, enabled: Boolean): Analytics2?
    fun trackProducer(producer: P, enabled: Boolean): ProducerStats?
    fun getConsumerStatsFromReport(report: StatsReport): List<Analytics2>
    fun getConsumerStats(consumers: List<C>): List<Analytics2>
    suspend fun getCallStats(): CallStats?
    suspend fun getProcessedStats(source: S, audioEnabled: Boolean, videoEnabled: Boolean): ProcessedStats
    fun getProducersStatsFromReport(report: StatsReport): List<ProducerStats>
    fun getProducersStats(producers: List<P>): List<ProducerStats>
    fun updateAudioFreezeState(consumerId: String, overallConsumerStatsValue: OverallConsumerStats, streamStatsData: AudioStreamStats)
    fun updateVideoFreezeState(consumerId: String, overallConsumerStatsValue: OverallConsumerStats, streamStatsData: VideoStreamStats)
    fun registerConsumer(consumer: C)
    fun registerProducer(producer: P)
}

/** One report: the streams by SSRC, which producer or consumer each belongs to, and the transport. */
class StatsReport {
    var producerMissing = false
    var consumerMissing = false
    val producerStreamIds: MutableMap<String, ProducerStreamIds> = mutableMapOf()
    val consumerStreamIds: MutableMap<String, StreamIds> = mutableMapOf()
    val outboundVideoStats: MutableMap<String, OutboundVideoStats> = mutableMapOf()
    val outboundAudioStats: MutableMap<String, OutboundAudioStats> = mutableMapOf()
    val videoStreams: MutableMap<String, VideoStreamStats> = mutableMapOf()
    val audioStreams: MutableMap<String, AudioStreamStats> = mutableMapOf()
    val remoteInboundStats: MutableMap<String, RemoteInboundStats> = mutableMapOf()
    var candidatePair: CandidatePairStats? = null
    var transportStats: TransportStats? = null

    fun productionEmpty() = producerStreamIds.isEmpty()
    fun consumersEmpty() = consumerStreamIds.isEmpty()
}

class ProducerStreamIds(val videoIds: MutableList<String>, val audioIds: MutableList<String>)

class StreamIds(val videoIds: MutableList<String>, val audioIds: MutableList<String>)

data class RemoteInboundStats(
    val jitter: Double?, val fractionLost: Double?, val roundTripTime: Double?, val roundTripTimeMeasurements: Double?,
    val totalRoundTripTime: Double?, val packetsLost: Double?, val localId: String?,
)

data class OutboundVideoStats(
    val hugeFramesSent: Double?, val pliCount: Double?, val qpSum: Double?, val framesEncoded: Double?, val framesSent: Double?,
    val keyFramesEncoded: Double?, val encoderImplementation: String?, val qualityLimitationReason: String?,
    val qualityLimitationResolutionChanges: Double?, val totalEncodeTime: Double?, val totalPacketSendDelay: Double?,
    val frameHeight: Double?, val frameWidth: Double?, val droppedFrames: Double?, val frameRateMean: Double?,
    val framesDropped: Double?, val framesPerSecond: Double?, val firCount: Double?, val bytesSent: Double?,
    val packetsSent: Double?, val retransmittedBytesSent: Double?, val retransmittedPacketsSent: Double?,
    var remoteInbound: RemoteInboundStats?, val nackCount: Double?,
)

data class OutboundAudioStats(
    val bytesSent: Double?, val packetsSent: Double?, val retransmittedBytesSent: Double?, val retransmittedPacketsSent: Double?,
    var remoteInbound: RemoteInboundStats?, val nackCount: Double?,
)

data class VideoStreamStats(
    val framesDecoded: Double?, val keyFramesDecoded: Double?, val framesReceived: Double?, val decoderImplementation: String?,
    val frameHeight: Double?, val frameWidth: Double?, val droppedFrames: Double?, val frameRateMean: Double?,
    val framesDropped: Double?, val framesPerSecond: Double?, val firCount: Double?, val bytesReceived: Double?,
    val packetsReceived: Double?, val packetsLost: Double?, val jitter: Double?, val nackCount: Double?,
)

data class AudioStreamStats(
    val audioLevel: Double?, val concealedSamples: Double?, val concealmentEvents: Double?, val jitterBufferDelay: Double?,
    val jitterBufferEmittedCount: Double?, val totalAudioEnergy: Double?, val totalSamplesDuration: Double?,
    val totalSamplesReceived: Double?, val bytesReceived: Double?, val packetsReceived: Double?, val packetsLost: Double?,
    val jitter: Double?, val nackCount: Double?,
)

data class CandidatePairStats(
    val bytesReceived: Double?, val bytesSent: Double?, val currentRoundTripTime: Double?,
    val totalRoundTripTime: Double?, val availableOutgoingBitrate: Double?,
)

data class TransportStats(
    var bytesReceived: Double?, val bytesSent: Double?, val currentRoundTripTime: Double?, var totalRoundTripTime: Double?,
    var availableOutgoingBitrate: Double?, val dtlsCipher: String?, val dtlsState: String?, val iceRole: String?,
    val packetsReceived: Double?, val packetsSent: Double?, var roundTripTimeMeasurements: Double? = null,
)

/** The last audio level and decoded frame count a consumer reported, for freeze detection. */
class OverallConsumerStats(var lastAudioValue: Double?, var lastVideoValue: Double?)

class ConsumerPeerInfo(val name: String?, val peerId: String)

/** A consumer's stats: its peer and its video and audio streams. */
data class Analytics2(val consumerId: String, val name: String?, val peerId: String?,
    val videoStats: List<VideoStreamStats>, val audioStats: List<AudioStreamStats>)

data class ProducerStats(val producerId: String, val videoStats: List<OutboundVideoStats>, val audioStats: List<OutboundAudioStats>)

/** A transport's processed stats: the stream's state, its producers' and its consumers'. */
data class ProcessedStats(val streamInfo: StreamInfo, val producerStats: List<ProducerStats>?, val consumerStats: List<Analytics2>?)

/** The call's stats as a whole. */
class CallStats(val stats: List<ProcessedStats>)
