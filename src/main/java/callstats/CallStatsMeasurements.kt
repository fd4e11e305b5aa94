/*
 * Turns raw WebRTC statistics from a StatsSource into per-producer and per-consumer reports, and
 * reports audio or video freezes to a StatsObserver. registerProducer and registerConsumer fill
 * ssrc-to-id maps, and the remove methods clear them. buildReport relies on those maps to sort
 * outbound-rtp and inbound-rtp entries into a StatsReport, then merges transport, candidate-pair
 * and remote-inbound data. getProcessedStats runs the whole path: it fetches raw stats, builds the
 * report and splits it into producer and consumer lists. Freeze state is kept per consumer and
 * survives across calls, so the order of successive reports matters.
 */
package callstats

import kotlinx.coroutines.CoroutineScope
import logging.Logger2
import logging.StatsProvider
import media.Consumer
import media.Producer
import media.StatsSource
import models.StreamInfo
import observer.StatsObserver
import stats.CallStatsFetcher
import to.o0_2
import to.p_2

/**
 * Holds mutable maps and sets with no synchronization, so the state carries over between
 * buildReport calls and between register and remove calls.
 */
class CallStatsMeasurements(private val provider: StatsProvider, private val callStatsObserver: StatsObserver, private val coroutineScope: CoroutineScope): StatsProcessor<Producer, Consumer, StatsSource, p_2> {

    // Maps
    private val producerIdBySsrc: MutableMap<String, String> = mutableMapOf()
    /**
     * Filled by trackConsumer with the consumer's ssrc as text, and cleared by removeConsumer. In
     * buildReport an inbound-rtp ssrc that is missing here sets consumerMissing and the entry is
     * skipped.
     */
    private val consumerIdBySsrc: MutableMap<String, String> = mutableMapOf()

    // Consumer Peer Info
    private val consumerInfoById: MutableMap<String, ConsumerPeerInfo> = mutableMapOf()


    // Overall consumer stats map
    private val overallConsumerStats: MutableMap<String, OverallConsumerStats> = mutableMapOf()

    // Sets of frozen consumers
    private var videoFrozenConsumers = mutableSetOf<String>()
    /**
     * Together with videoFrozenConsumers, records which consumers were last reported as paused, so
     * "resume" is sent only once after a freeze ends. Repeated freezes send "pause" again on every
     * report.
     */
    private var audioFrozenConsumers = mutableSetOf<String>()

    /**
     * Taken from the provider once at construction and not refreshed later.
     */
    private var logger: Logger2 = provider.logger

    private val iceServers: List<p_2> = listOf(
        p_2(listOf("turn:turn.example:443?transport=tcp"), "turnuser", "TURN_PASSWORD"),
        p_2(listOf("turn:turn.example:3478?transport=udp"), "turnuser", "TURN_PASSWORD")
    )


    // Helper functions
    private fun toBoolean(o: Any?): Boolean {
        // Loosely reads a stat as a flag: Boolean as is, String by Kotlin's case-insensitive
        // "true" test, and Int only when equal to 1. So "1" as a String gives false, and a Long or
        // Double falls to false.
        return when (o) {
            is Boolean -> {
                o
            }
            is String -> {
                o.toBoolean()
            }
            is Int -> {
                o == 1
            }
            else -> false
        }
    }


    /**
     * Flattens every o0_2's a() map into its values; each value gives a type via b() and an
     * attribute map via a(). Only types listed in statsTypeFilter fill a fresh StatsReport. After
     * the loop, remote-inbound stats are attached by ssrc, candidate-pair values are merged into
     * transport stats, and the highest remote round-trip time is written into the transport. The
     * order of entries matters: lastRemoteInbound and the "last one wins" fields depend on it.
     */
    override fun buildReport(
        statsList: List<o0_2>,
        statsTypeFilter: List<String>,
        ownerId: String
    ): StatsReport {

        // Variable declaration
        var report = StatsReport()

        // Last remote inbound stats seen, carried across entries
        var lastRemoteInbound: RemoteInboundStats? = null

        // Iterating through each report
        for (statsEntry in statsList.map{ it.a() }.flatMap { it.values }) {

            // Extracting type and stats from each entry
            val type = statsEntry.b()
            val map = statsEntry.a()

            // Filter stats type
            val matchedType: String? = statsTypeFilter.firstOrNull() { type == it }
            // Entry types not in the filter are skipped whole, so leaving out "remote-inbound-rtp"
            // also leaves remoteInboundStats empty for the post-loop passes.
            if (matchedType != null) {

                // Logging the statstype to be used
                logger.info("Current Stats Type: $type")


                // Switching on the type of stats

                when (type) {
                    "outbound-rtp" -> {
                        val ssrcValue = map["ssrc"]
                        // The ssrc is compared as text, matching the toString() keys stored by
                        // trackProducer and trackConsumer.
                        val ssrc = ssrcValue?.toString()

                        if (ssrc != null) {

                            // Getting the producer id
                            val producerId = producerIdBySsrc[ssrc] ?: ownerId

                            // Checking type of media
                            val mediaType = map["mediaType"]

                            // Finding the media type
                            val foundMediaType = listOf("video", "audio").firstOrNull { mediaType == it }


                            // Logging
                            logger.info("Media Type: $mediaType and foundMediaType: $foundMediaType")

                            // Skipping if no media type
                            if (foundMediaType == null) continue

                            // Checking if the producerOutboundMap contains the producer id
                            if (producerIdBySsrc[ssrc] == null) {
                                // Reached only when the ssrc was never registered by
                                // trackProducer, so the ownerId fallback above never becomes a
                                // stored producer id for outbound stats.
                                report.producerMissing = true
                                logger.info("Continuing because outboundProducerMap does not contain given id")
                                continue
                            }

                            // Checking if producerStreamsMap contains producer id
                            if (!report.producerStreamIds.containsKey(producerId)) {
                                logger.info("producer id not found in producerStreamMap")
                                // Only the first outbound entry for a producer id in one pass is
                                // processed. Later entries for the same producer find this key and
                                // take the else branch, where they are only logged.
                                report.producerStreamIds[producerId] = ProducerStreamIds(mutableListOf(), mutableListOf())

                                if (mediaType == "video") {

                                    val decoder = map["decoderImplementation"]

                                    // A video entry whose decoderImplementation is "unknown" is
                                    // skipped after the empty ProducerStreamIds was created. The
                                    // producer therefore appears with no streams, and its later
                                    // entries are also ignored.
                                    if (decoder != null && decoder == "unknown") continue

                                    // Creating the remote inbound stream stats object
                                    val remoteInbound = RemoteInboundStats(
                                        jitter = map["jitter"].toString().toDoubleOrNull(),
                                        fractionLost = map["fractionLost"].toString().toDoubleOrNull(),
                                        roundTripTime = map["roundTripTime"].toString().toDoubleOrNull(),
                                        roundTripTimeMeasurements = map["roundTripTimeMeasurements"].toString().toDoubleOrNull(),
                                        totalRoundTripTime = map["totalRoundTripTime"].toString().toDoubleOrNull(),
                                        packetsLost = map["packetsLost"].toString().toDoubleOrNull(),
                                        localId = map["localId"] as String?
                                    )

                                    // Creating the outbound Video Stream stats
                                    val videoStats = OutboundVideoStats(
                                        hugeFramesSent = map["hugeFramesSent"].toString().toDoubleOrNull(),
                                        pliCount = map["pliCount"].toString().toDoubleOrNull(),
                                        qpSum = map["qpSum"].toString().toDoubleOrNull(),
                                        framesEncoded = map["framesEncoded"].toString().toDoubleOrNull(),
                                        framesSent = map["framesSent"].toString().toDoubleOrNull(),
                                        keyFramesEncoded = map["keyFramesEncoded"].toString().toDoubleOrNull(),
                                        encoderImplementation = map["encoderImplementation"] as String?,
                                        qualityLimitationReason = map["qualityLimitationReason"] as String?,
                                        qualityLimitationResolutionChanges = map["qualityLimitationResolutionChanges"].toString().toDoubleOrNull(),
                                        totalEncodeTime = map["totalEncodeTime"].toString().toDoubleOrNull(),
                                        totalPacketSendDelay = map["totalPacketSendDelay"].toString().toDoubleOrNull(),
                                        frameHeight = map["frameHeight"].toString().toDoubleOrNull(),
                                        frameWidth = map["frameWidth"].toString().toDoubleOrNull(),
                                        droppedFrames = map["droppedFrames"].toString().toDoubleOrNull(),
                                        frameRateMean = map["frameRateMean"].toString().toDoubleOrNull(),
                                        framesDropped = map["framesDropped"].toString().toDoubleOrNull(),
                                        framesPerSecond = map["framesPerSecond"].toString().toDoubleOrNull(),
                                        firCount = map["firCount"].toString().toDoubleOrNull(),
                                        bytesSent = map["bytesSent"].toString().toDoubleOrNull(),
                                        packetsSent = map["packetsSent"].toString().toDoubleOrNull(),
                                        retransmittedBytesSent = map["retransmittedBytesSent"].toString().toDoubleOrNull(),
                                        retransmittedPacketsSent = map["retransmittedPacketsSent"].toString().toDoubleOrNull(),
                                        remoteInbound = remoteInbound,
                                        nackCount = map["nackCount"].toString().toDoubleOrNull()
                                    )

                                    logger.info("Outbound Video Stream Stats: $videoStats")

                                    // The remoteInbound built from this entry's own fields is
                                    // replaced by the post-loop pass with the remote-inbound entry
                                    // whose localId equals this ssrc, or null if none matches.
                                    report.outboundVideoStats[ssrc] = videoStats

                                    // The id is added only after the stats are stored, so the !!
                                    // lookup in getProducersStatsFromReport always finds the
                                    // entry.
                                    report.producerStreamIds[producerId]?.videoIds?.add(ssrc)

                                } else if (mediaType == "audio") {

                                    logger.info("Entered else if audio section")

                                    val audioSsrc = ssrc

                                    // Creating the outbound audio stream stats object
                                    val audioStats = OutboundAudioStats(
                                        bytesSent = map["bytesSent"].toString().toDoubleOrNull(),
                                        packetsSent = map["packetsSent"].toString().toDoubleOrNull(),
                                        retransmittedBytesSent = map["retransmittedBytesSent"].toString().toDoubleOrNull(),
                                        retransmittedPacketsSent = map["retransmittedPacketsSent"].toString().toDoubleOrNull(),
                                        remoteInbound = lastRemoteInbound,
                                        nackCount = map["nackCount"].toString().toDoubleOrNull()
                                    )

                                    logger.info("Outbound Audio Stream Stats: $audioStats")

                                    // remoteInbound starts as the most recent remote-inbound-rtp
                                    // seen earlier in the flattened order, or null if none came
                                    // first. The post-loop pass then overwrites it.
                                    report.outboundAudioStats[audioSsrc] = audioStats

                                    report.producerStreamIds[producerId]?.audioIds?.add(audioSsrc)

                                    logger.info("Added id to outboundAudioRtpId")

                                }

                                logger.info("outbound-rtp ended!")
                            } else {

                                // An existing entry means this producer was handled by an earlier
                                // outbound entry in this pass.
                                logger.info("producer id found in producerStreamMap")

                            }


                        } else {
                            logger.info("Continuing")
                        }
                    }
                    "inbound-rtp" -> {
                        // Getting the ssrc id (indicating the particular stream)
                        val ssrcValue = map["ssrc"]

                        val ssrc = ssrcValue?.toString()

                        // An entry without an ssrc adds nothing to the report or to the freeze
                        // state.
                        if (ssrc != null) {

                            // Getting consumer id
                            val consumerId = consumerIdBySsrc[ssrc] ?: ownerId

                            // Creating an overall consumer stat object for further state tracking
                            if (overallConsumerStats[consumerId] == null) {
                                // Starts both last values at 0.0, so a first report with
                                // framesDecoded of 0.0 already counts as a video freeze. It is
                                // created before the media-type and registration checks, keyed by
                                // ownerId when the ssrc is unknown, and kept across calls.
                                overallConsumerStats[consumerId] = OverallConsumerStats(0.0, 0.0)
                            }

                            // Getting the value
                            val overallStats = overallConsumerStats[consumerId]!!

                            // Checking if type matches any of video or audio
                            val mediaType = map["mediaType"]
                            // Only "video" and "audio" are accepted. Other media types, or none,
                            // skip the entry after the consumer's overall stats were created.
                            val foundMediaType = listOf("video", "audio").firstOrNull { mediaType == it }


                            // Skipping if media type is not found
                            if (foundMediaType == null) continue

                            // Flagging a missing consumer
                            if (consumerIdBySsrc[ssrc] == null) {
                                // As with producers, an unregistered ssrc skips the entry, so the
                                // ownerId fallback only ever keys overallConsumerStats.
                                report.consumerMissing = true
                                continue
                            }

                            if (!report.consumerStreamIds.containsKey(consumerId)) {
                                // Same first-entry rule as producers: later inbound entries for
                                // this consumer id in the same pass are ignored.
                                report.consumerStreamIds[consumerId] = StreamIds(mutableListOf(), mutableListOf())

                                if (mediaType == "video") {

                                    // Checking the decoder
                                    val decoder = map["decoderImplementation"]
                                    // Skipping here also skips updateVideoFreezeState, so freeze
                                    // tracking for this consumer pauses while the decoder is
                                    // "unknown".
                                    if (decoder != null && decoder == "unknown") continue


                                    // Creating the video stream stats
                                    val videoStats = VideoStreamStats(
                                        framesDecoded = map["framesDecoded"].toString().toDoubleOrNull(),
                                        keyFramesDecoded = map["keyFramesDecoded"].toString().toDoubleOrNull(),
                                        framesReceived = map["framesReceived"].toString().toDoubleOrNull(),
                                        decoderImplementation = map["decoderImplementation"] as String?,
                                        frameHeight = map["frameHeight"].toString().toDoubleOrNull(),
                                        frameWidth = map["frameWidth"].toString().toDoubleOrNull(),
                                        droppedFrames = map["droppedFrames"].toString().toDoubleOrNull(),
                                        frameRateMean = map["frameRateMean"].toString().toDoubleOrNull(),
                                        framesDropped = map["framesDropped"].toString().toDoubleOrNull(),
                                        framesPerSecond = map["framesPerSecond"].toString().toDoubleOrNull(),
                                        firCount = map["firCount"].toString().toDoubleOrNull(),
                                        bytesReceived = map["bytesReceived"].toString().toDoubleOrNull(),
                                        packetsReceived = map["packetsReceived"].toString().toDoubleOrNull(),
                                        packetsLost = map["packetsLost"].toString().toDoubleOrNull(),
                                        jitter = map["jitter"].toString().toDoubleOrNull(),
                                        nackCount = map["nackCount"].toString().toDoubleOrNull()
                                    )


                                    // Adding stats to the overall video stream stat map
                                    report.videoStreams[ssrc] = videoStats

                                    // Adding ids to consumer stream ids
                                    report.consumerStreamIds[consumerId]?.videoIds?.add(ssrc)


                                    // Updating the video freeze state
                                    updateVideoFreezeState(consumerId, overallStats, videoStats)

                                } else if (mediaType == "audio") {

                                    // audioLevel is the value compared by updateAudioFreezeState
                                    // to detect a freeze.
                                    val audioStats = AudioStreamStats(
                                        audioLevel = map["audioLevel"].toString().toDoubleOrNull(),
                                        concealedSamples = map["concealedSamples"].toString().toDoubleOrNull(),
                                        concealmentEvents = map["concealmentEvents"].toString().toDoubleOrNull(),
                                        jitterBufferDelay = map["jitterBufferDelay"].toString().toDoubleOrNull(),
                                        jitterBufferEmittedCount = map["jitterBufferEmittedCount"].toString().toDoubleOrNull(),
                                        totalAudioEnergy = map["totalAudioEnergy"].toString().toDoubleOrNull(),
                                        totalSamplesDuration = map["totalSamplesDuration"].toString().toDoubleOrNull(),
                                        totalSamplesReceived = map["totalSamplesReceived"].toString().toDoubleOrNull(),
                                        bytesReceived = map["bytesReceived"].toString().toDoubleOrNull(),
                                        packetsReceived = map["packetsReceived"].toString().toDoubleOrNull(),
                                        packetsLost = map["packetsLost"].toString().toDoubleOrNull(),
                                        jitter = map["jitter"].toString().toDoubleOrNull(),
                                        nackCount = map["nackCount"].toString().toDoubleOrNull()
                                    )

                                    // Stored before the id is added, which keeps the !! lookup in
                                    // getConsumerStatsFromReport valid.
                                    report.audioStreams[ssrc] = audioStats

                                    // Adding ids to consumer stream
                                    report.consumerStreamIds[consumerId]?.audioIds?.add(ssrc)

                                    // Updating the audio freeze state
                                    updateAudioFreezeState(consumerId, overallStats, audioStats)


                                }



                            }
                        }

                    }
                    "remote-inbound-rtp" -> {

                        // Built for every remote-inbound entry, whether or not it has a localId.
                        val remoteInbound = RemoteInboundStats(
                            jitter = map["jitter"].toString().toDoubleOrNull(),
                            fractionLost = map["fractionLost"].toString().toDoubleOrNull(),
                            roundTripTime = map["roundTripTime"].toString().toDoubleOrNull(),
                            roundTripTimeMeasurements = map["roundTripTimeMeasurements"].toString().toDoubleOrNull(),
                            totalRoundTripTime = map["totalRoundTripTime"].toString().toDoubleOrNull(),
                            packetsLost = map["packetsLost"].toString().toDoubleOrNull(),
                            localId = map["localId"] as String?
                        )


                        // Optional value, only stored when present
                        if (remoteInbound.localId != null) {
                            // Keyed by localId, which the post-loop passes look up by outbound
                            // ssrc.
                            report.remoteInboundStats[remoteInbound.localId!!] = remoteInbound
                        }
                        // Updated even when localId is null, so the next outbound audio entry can
                        // still receive it in the loop.
                        lastRemoteInbound = remoteInbound

                        logger.info("Remote Inbound Stream Stats: $remoteInbound")

                    }
                    "candidate-pair" -> {

                        val nominated = map["nominated"]

                        // Only nominated pairs count, and if several are nominated, the last one
                        // in the flattened order replaces earlier ones.
                        if(nominated != null && toBoolean(nominated)) {

                            val candidatePair = CandidatePairStats(
                                bytesReceived = map["bytesReceived"].toString().toDoubleOrNull(),
                                bytesSent = map["bytesSent"].toString().toDoubleOrNull(),
                                currentRoundTripTime = map["currentRoundTripTime"].toString().toDoubleOrNull(),
                                totalRoundTripTime = map["totalRoundTripTime"].toString().toDoubleOrNull(),
                                availableOutgoingBitrate = map["availableOutgoingBitrate"].toString().toDoubleOrNull()
                            )

                            report.candidatePair = candidatePair

                            logger.info("Candidate Pair: $candidatePair")

                        }

                    }
                    "transport" -> {
                        // Find the selected dtls state
                        val dtlsState = map["dtlsState"] as String?
                        val foundDtlsState = listOf("closed", "connected", "connecting", "failed", "new").firstOrNull { state -> dtlsState == state }

                        // An unrecognized dtlsState is only logged; the raw value is still stored
                        // in TransportStats below.
                        if (foundDtlsState == null) {
                            logger.info("dtlsState not in identified state of list")
                        }

                        // Find the selected ice role
                        val iceRole = map["iceRole"] as String?
                        val foundIceRole = listOf("controlled", "controlling", "unknown").firstOrNull() { role -> iceRole == role }

                        // As with dtlsState, an unlisted iceRole is logged and still stored
                        // unchanged.
                        if (foundIceRole == null) {
                            logger.info("iceRole not in identified state of list")
                        }

                        // currentRoundTripTime is read from the "roundTripTime" key of the
                        // transport entry, not from "currentRoundTripTime".
                        val transportStats = TransportStats(
                            bytesReceived = map["bytesReceived"].toString().toDoubleOrNull(),
                            bytesSent = map["bytesSent"].toString().toDoubleOrNull(),
                            currentRoundTripTime = map["roundTripTime"].toString().toDoubleOrNull(),
                            totalRoundTripTime = map["totalRoundTripTime"].toString().toDoubleOrNull(),
                            availableOutgoingBitrate = map["availableOutgoingBitrate"].toString().toDoubleOrNull(),
                            dtlsCipher = map["dtlsCipher"] as String?,
                            dtlsState = dtlsState,
                            iceRole = iceRole,
                            packetsReceived = map["packetsReceived"].toString().toDoubleOrNull(),
                            packetsSent = map["packetsSent"].toString().toDoubleOrNull()
                        )

                        // When several transport entries pass the filter, the last one is kept.
                        report.transportStats = transportStats

                        logger.info("Transport Stats: $transportStats")

                    }
                }
            }

        }


        // Adding remote inbound stats to the outbound audio and video stats
        for (entry in report.outboundVideoStats) {


            // Getting the key
            val ssrc = entry.key

            // Getting the value
            val stats = entry.value

            // Setting the remoteInbound stats for outbound stats
            stats.remoteInbound = report.remoteInboundStats[ssrc]

        }

        // Together with the video loop above, replaces every outbound remoteInbound with
        // remoteInboundStats[ssrc]. The value set during the loop, including lastRemoteInbound for
        // audio, is discarded, and the result is null when no remote entry's localId equals the
        // ssrc.
        for (entry in report.outboundAudioStats) {

            val ssrc = entry.key
            val stats = entry.value

            stats.remoteInbound = report.remoteInboundStats[ssrc]

        }


        // Adding TransportStats
        if (report.candidatePair != null) {

            // Transport
            if(report.transportStats != null) {

                // Candidate-pair values replace these three transport fields, even with nulls;
                // bytesSent and currentRoundTripTime keep the transport's own values. With no
                // transport entry, a TransportStats is built from the pair alone, with packet
                // counts, DTLS and ICE fields null.
                report.transportStats!!.availableOutgoingBitrate = report.candidatePair!!.availableOutgoingBitrate
                report.transportStats!!.bytesReceived = report.candidatePair!!.bytesReceived
                report.transportStats!!.totalRoundTripTime = report.candidatePair!!.totalRoundTripTime

            }
            else {
                // Generating transport stats if it does not exist
                report.transportStats = TransportStats(
                    bytesSent = report.candidatePair!!.bytesSent,
                    totalRoundTripTime = report.candidatePair!!.totalRoundTripTime,
                    availableOutgoingBitrate = report.candidatePair!!.availableOutgoingBitrate,
                    currentRoundTripTime = report.candidatePair!!.currentRoundTripTime,
                    bytesReceived = report.candidatePair!!.bytesReceived,
                    packetsReceived = null,
                    packetsSent = null,
                    dtlsState = null,
                    iceRole = null,
                    dtlsCipher = null
                )
            }

            
        }

        // Adding RTT and its measurement count to the transport stats
        if(report.transportStats != null) {
            // Gated on bytesReceived, which after the merge above comes from the candidate pair
            // whenever one was nominated.
            if(report.transportStats!!.bytesReceived != null) {

                // Starting at 0.0 means both values stay 0.0 when no remote entry has a positive
                // round-trip time, and that 0.0 is then written into the transport.
                var highestRoundTripTime = 0.0
                var measurements = 0.0

                // Scans remote-inbound stats keyed by localId; entries without a localId were
                // never stored and are not considered.
                for (entry in report.remoteInboundStats) {

                    // Extracting the round trip time
                    val roundTripTime = entry.value.roundTripTime

                    if(roundTripTime != null) {

                        // Picking the highest
                        if (roundTripTime > highestRoundTripTime) {
                            // For example, round-trip times 0.05, 0.12 and 0.08 leave 0.12, with
                            // the measurement count from that same entry.
                            highestRoundTripTime = roundTripTime
                            // Requires the entry with the highest round-trip time to carry
                            // roundTripTimeMeasurements; when it is null, the !! throws out of
                            // buildReport.
                            measurements = entry.value.roundTripTimeMeasurements!!
                        }
                    }

                }

                // Overwrites whatever totalRoundTripTime came from the transport or candidate pair
                // with the highest current remote round-trip time.
                report.transportStats!!.totalRoundTripTime = highestRoundTripTime
                report.transportStats!!.roundTripTimeMeasurements = measurements

            }
        }


        return report


    }

    /**
     * Removes every ssrc mapped to this consumer's id, since one consumer may have been registered
     * under several ssrcs, and then drops its peer info. overallConsumerStats and the frozen sets
     * keep its entries.
     */
    override fun removeConsumer(consumer: Consumer) {

        val iterator = consumerIdBySsrc.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (consumer.id == entry.value) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the map inside the loop would cause.
                iterator.remove()
            }
        }

        // consumerInfoById is keyed by consumer id, so at most one entry matches here.
        val iterator2 = consumerInfoById.iterator()

        while (iterator2.hasNext()) {
            val entry = iterator2.next()
            if (consumer.id == entry.key) {
                iterator2.remove()
            }
        }

    }

    /**
     * Drops every ssrc that points at this producer, so later outbound entries with those ssrcs
     * set producerMissing and are skipped.
     */
    override fun removeProducer(producer: Producer) {
        val iterator = producerIdBySsrc.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (producer.id == entry.value) {
                iterator.remove()
            }
        }
    }

    /**
     * Only records the ssrc-to-id mapping when enabled; it never builds stats and always returns
     * null.
     */
    override fun trackConsumer(consumer: Consumer, enabled: Boolean): Analytics2? {

        if (enabled == true) {

            try {
                val ssrc = consumer.ssrc
                if (ssrc != null) {
                    // A second consumer with the same ssrc text replaces the earlier mapping.
                    consumerIdBySsrc[ssrc.toString()] = consumer.id
                }
            } catch (e: Exception) {
                // A failure while reading the ssrc or storing it is logged and not rethrown, so
                // registration goes on.
                logger.error("Error in generateConsumerStreamMap: $e")
            }
        }
        return null
    }

    /**
     * Mirrors trackConsumer for producers: it records the mapping when enabled and always returns
     * null.
     */
    override fun trackProducer(producer: Producer, enabled: Boolean): ProducerStats? {
        if (enabled == true) {

            try {
                val ssrc = producer.ssrc
                if (ssrc != null) {
                    producerIdBySsrc[ssrc.toString()] = producer.id
                }
            } catch (e: Exception) {
                logger.error("Error in generateProducerStreamMap: $e")
            }
        }
        return null
    }

    /**
     * Builds one Analytics2 per consumer id in the report, in the map's iteration order. A
     * consumer with no registered peer info gets a null name and peerId.
     */
    override fun getConsumerStatsFromReport(report: StatsReport): List<Analytics2> {

        // Generating consumer stats
        val consumerStats: MutableList<Analytics2> = mutableListOf()

        try {
            
            // Iterating through consumerStreamIds
            for (entry in report.consumerStreamIds) {

                // Extracting the consumer ids
                val consumerId = entry.key

                // Extracting the consumer stream ids
                val streamIds = entry.value


                // Obtaining consumer name
                val name = consumerInfoById[consumerId]?.name


                // Obtaining the consumer peer id
                val peerId: String? = consumerInfoById[consumerId]?.peerId


                // Generate list of video and audio stats for this specific consumer
                val videoStats: List<VideoStreamStats> = streamIds.videoIds.map { id -> report.videoStreams[id]!! }
                // The !! relies on buildReport adding an id only after storing its stats.
                val audioStats: List<AudioStreamStats> = streamIds.audioIds.map { id -> report.audioStreams[id]!! }

                // Generating consumer object
                val analytics2 = Analytics2(consumerId, name, peerId, videoStats, audioStats)

                // Adding consumer stats to the list
                consumerStats.add(analytics2)
            }
        }
        catch (e: Error) {
            // Only an Error is caught here; on one, the consumers collected so far are still
            // returned.
            logger.error("getConsumerStatsFromReport:  $e, $report")
        }


        return consumerStats

    }

    /**
     * Ignores its argument and always returns an empty list; consumer stats come only from a
     * report.
     */
    override fun getConsumerStats(consumers: List<Consumer>): List<Analytics2> {
        return mutableListOf()
    }

    /**
     * Creates a new fetcher on each call and returns its result directly.
     */
    override suspend fun getCallStats(): CallStats? {
        return CallStatsFetcher().fetch()
    }

    /**
     * Pipeline for one source: it fetches raw stats, builds a report over the five listed types,
     * then wraps the transport stats with the enabled flags.
     */
    override suspend fun getProcessedStats(source: StatsSource, audioEnabled: Boolean, videoEnabled: Boolean): ProcessedStats {
        // Getting raw stats
        val statslist = getRawStats(source)

        // Preparing report to be sent
        val report = buildReport(statslist, listOf(
            "transport",
            "candidate-pair",
            "inbound-rtp",
            "outbound-rtp",
            "remote-inbound-rtp"
        ))

        val transportStats = report.transportStats

        val sourceId = source.id

        val streamInfo = StreamInfo(
            sourceId,
            audioEnabled,
            videoEnabled,
            transportStats
        )

        // The list is null, not empty, when the report says production is empty, so callers must
        // handle both.
        val producerStats: List<ProducerStats>? =
            if (report.productionEmpty()) null else getProducersStatsFromReport(report)

        // Same rule for consumers: null when the report says consumers are empty.
        val consumerStats: List<Analytics2>? =
            if (report.consumersEmpty()) null else getConsumerStatsFromReport(report)

        return ProcessedStats(streamInfo, producerStats, consumerStats)
    }

    /**
     * Builds one ProducerStats per producer id, pairing its ssrc lists with the stored outbound
     * stats.
     */
    override fun getProducersStatsFromReport(report: StatsReport): List<ProducerStats> {
        
        // Generating list
        val producerStats: MutableList<ProducerStats> = mutableListOf()

        try {
            // Iterating through the producerStreamIds
            for (entry in report.producerStreamIds) {

                // Extracting the producerId
                val producerId = entry.key

                // Extracting the producer stream ids
                val streamIds = entry.value

                // Generating a list of video stats objects and audio stats objects
                val videoStats: List<OutboundVideoStats> = streamIds.videoIds.map { id -> report.outboundVideoStats[id]!! }
                // Safe to dereference for the same store-then-add reason as the consumer side.
                val audioStats: List<OutboundAudioStats> = streamIds.audioIds.map { id -> report.outboundAudioStats[id]!! }

                // Generating producer stats object
                val producerStats1 = ProducerStats(producerId, videoStats, audioStats)

                // Adding it to the list
                producerStats.add(producerStats1)
            }

        } catch (err: Error) {
            // As with consumers, only an Error is caught, and any partial list is returned.
            logger.error("getProducersStatsFromReport:  $err, $report")
        }

        return producerStats
    }

    /**
     * Ignores its argument and always returns an empty list.
     */
    override fun getProducersStats(producers: List<Producer>): List<ProducerStats> {
        return mutableListOf()
    }

    /**
     * Passes the source's stats through unchanged; buildReport does all interpretation.
     */
    suspend fun getRawStats(source: StatsSource): List<o0_2> {
        // Getting the stats
        val stats = source.getStats()

        return stats
    }

    /**
     * A freeze is an audioLevel equal to the last stored one. For example, last 0.3 and now 0.3
     * gives "pause"; last 0.3 and now 0.5 stores 0.5 and sends "resume" if the consumer was
     * frozen. Two null levels in a row also count as equal.
     */
    override fun updateAudioFreezeState(
        consumerId: String,
        overallConsumerStatsValue: OverallConsumerStats,
        streamStatsData: AudioStreamStats
    ) {
        // Validating if the audio level is equivalent to previous value
        if (overallConsumerStatsValue.lastAudioValue == streamStatsData.audioLevel) {

            // Adding the id to the set
            audioFrozenConsumers.add(consumerId)
            // The stored value is not updated on a freeze, so the next comparison is still against
            // the same level.
            logger.info("audio freezed for consumer id: ${consumerId}")

            // Setting value to paused
            callStatsObserver.setAudioState("pause", consumerId)

        } else {

            // Updating last overall audio value
            overallConsumerStatsValue.lastAudioValue = streamStatsData.audioLevel

            // Removing it from the frozen consumers set if frozen, since it is working fine
            if (audioFrozenConsumers.contains(consumerId)) {
                // Only consumers in the frozen set get "resume", so an unfrozen stream sends
                // nothing.
                logger.info("audio working fine for consumer id: ${consumerId}")
                audioFrozenConsumers.remove(consumerId)

                // Setting value to streaming
                callStatsObserver.setAudioState("resume", consumerId)
            }
        }
    }

    /**
     * Same scheme as audio, but compares framesDecoded. For example, 120.0 then 120.0 gives
     * "pause", and 120.0 then 150.0 stores 150.0.
     */
    override fun updateVideoFreezeState(
        consumerId: String,
        overallConsumerStatsValue: OverallConsumerStats,
        streamStatsData: VideoStreamStats
    ) {

        // Because the stored value starts at 0.0, a stream that has decoded 0.0 frames is reported
        // as paused on its first report.
        if (overallConsumerStatsValue.lastVideoValue == streamStatsData.framesDecoded) {
            // Adding the id to the set
            videoFrozenConsumers.add(consumerId)
            logger.info("video freezed for consumer id: ${consumerId}")

            // Setting value to paused
            callStatsObserver.setVideoState("pause", consumerId)
        } else {
            // Updating last overall video value
            overallConsumerStatsValue.lastVideoValue = streamStatsData.framesDecoded

            // Removing it from the frozen consumers set if frozen, since it is working fine
            if (videoFrozenConsumers.contains(consumerId)) {
                logger.info("video working fine for consumer id: ${consumerId}")
                videoFrozenConsumers.remove(consumerId)

                // Setting state to streaming
                callStatsObserver.setVideoState("resume", consumerId)
            }
        }
    }

    /**
     * Registration must run before buildReport sees this consumer's ssrc, or its inbound entries
     * are treated as missing.
     */
    override fun registerConsumer(consumer: Consumer) {

        this.trackConsumer(consumer = consumer, enabled = true)

        val map = consumer.stats

        // Requires consumer.stats to hold a String under "peerId"; otherwise the cast throws after
        // the ssrc mapping was already stored.
        consumerInfoById[consumer.id] = ConsumerPeerInfo(consumer.name, map["peerId"] as String)

    }

    /**
     * Producers need only the ssrc mapping; no peer info is kept for them.
     */
    override fun registerProducer(producer: Producer) {
        this.trackProducer(producer = producer, enabled = true)
    }
}
