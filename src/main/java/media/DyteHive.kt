package media

import media.edge.ConsumerToggleRequest
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import observability.DyteLogger
import meeting.MeetingOptionsSink
import sfu.Consumer
import sfu.Producer
import sfu.ProducerEvent

class DyteHive {

    /**
     * Do-nothing callback for callers that need a `() -> Unit` but have nothing to run afterwards.
     */
    object NoOpAction : () -> Unit {
        override fun invoke() {}
    }

    private class RemoveProducerCoroutine constructor(
        private val producer: Producer
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            producer.close(null)
        }
    }

    /**
     * Each of these classes is a suspend function object, so it can be passed wherever a `suspend
     * (CoroutineScope) -> Unit` block is expected.
     */
    class SwitchCameraCoroutine constructor(
        private val producer: Producer
    ) : suspend (CoroutineScope) -> Unit {

        /**
         * Throws ClassCastException if the producer's track is not a VideoStreamTrack.
         */
        override suspend operator fun invoke(scope: CoroutineScope) {
            (producer.track as VideoStreamTrack).switchCamera()
        }
    }

    private class ResumeConsumerStopCoroutine constructor(
        private val consumer: Consumer
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            consumer.stopResumed()
        }
    }

    private class PauseConsumerStopCoroutine constructor(
        private val consumer: Consumer
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            consumer.stopPaused()
        }
    }

    private object EnableInstance : (MeetingOptionsSink) -> Unit {

        override operator fun invoke(it: MeetingOptionsSink) {
            it.enable(true)
        }
    }

    private class ShareMicDisconnectCoroutine constructor(
        private val hive: DyteHive
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.disableMic()
        }
    }

    private class ShareCamDisconnectCoroutine constructor(
        private val hive: DyteHive
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.disableCam()
        }
    }

    private class ShareScreenDisconnectCoroutine constructor(
        private val hive: DyteHive
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.disableScreenShare()
        }
    }

    private class CreateProducerCoroutine constructor(
        private val hive: DyteHive,
        private val type: OutboundAudioStats,
        private val producer: Producer,
        private val callback: () -> Unit
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.handleProducerAsync(type, producer, callback)
        }
    }

    private class PauseConsumerCoroutine constructor(
        private val hive: DyteHive,
        private val request: ConsumerToggleRequest
    ) : suspend (CoroutineScope) -> Unit {

        /**
         * Pause and resume send the same socket call; the request alone decides which way the
         * consumer is toggled.
         */
        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.socketHandler.toggleConsumer(request)
        }
    }

    private class ResumeConsumerCoroutine constructor(
        private val hive: DyteHive,
        private val request: ConsumerToggleRequest
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.socketHandler.toggleConsumer(request)
        }
    }

    private class ProducerEventCollector constructor(
        private val producer: Producer,
        private val hive: DyteHive,
        private val type: OutboundAudioStats,
        private val callback: () -> Unit
    ) : FlowCollector<ProducerEvent> {

        /**
         * Event names other than "close" and "trackended" are ignored.
         */
        suspend fun handleEvent(event: ProducerEvent) {
            when (event.name) {
                "close" -> {
                    // A close without a payload skips renegotiation and only drops the producer
                    // and runs the callback.
                    if (event.payload == null) {
                        hive.producers.remove(type.toString())
                        callback()
                        return
                    }

                    // A non-null payload must be a map holding a SessionDescription under
                    // "offerSdp" and a callback under "callback". A missing or wrongly typed entry
                    // throws here, before the producer is removed.
                    val recordTelemetry =
                        event.payload as Map<*, *>

                    val offerSdp = recordTelemetry.get(
                        "offerSdp"
                    ) as SessionDescription
                    @Suppress("UNCHECKED_CAST") val createOffer =
                        recordTelemetry.get("callback") as (
                        suspend (answer: SessionDescription) -> (
                            Any
                            )
                        )
                    // "reason" is optional; a missing or non-string value falls back to the
                    // default text.
                    val reason = recordTelemetry.get(
                        "reason"
                    ) as? String ?: "Reason not provided peepoSad"
                    DyteLogger.info(
                        "DyteHive: Producer Id = ${producer.id} " +
                            "closed with reason: $reason"
                    )

                    // Holding hive.mutex keeps this close handling from interleaving with other
                    // code that takes the same lock.
                    hive.mutex.withLock {
                        hive.handleProducerCloseAsync(
                            type,
                            producer,
                            offerSdp,
                            createOffer
                        )
                    }

                    // The producer is removed only after the locked close handling has returned.
                    hive.producers.remove(type.toString())
                    callback()
                }
                "trackended" -> {
                    DyteLogger.info(
                        "DyteHive: Producer Trackended for $type"
                    )
                    // Camera and microphone track endings return without running the callback;
                    // every other type runs it.
                    when (type) {
                        OutboundAudioStats.CAM -> {
                            return
                        }
                        OutboundAudioStats.MIC -> {
                            return
                        }
                        else -> {
                            callback()
                        }
                    }
                }
            }
        }

        override suspend fun emit(value: ProducerEvent) {
            handleEvent(value)
        }
    }
}
