/*
 * Reacts to control messages on a producer's event flow, each naming an operation in its type and
 * carrying arguments and reply functions in its data map. Each operation runs against the
 * transport's producer handle, addressed by the stats' localId, and results go back through the
 * callback or errback taken from the message. Types not listed in the when are ignored. Closing
 * also touches state shared with the transport: its producers map, its mutex and its event flow.
 */
package transport

import handler.ReplaceTrackOptions
import handler.SetMaxSpatialLayerOptions
import handler.SetRtpEncodingParametersOptions
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.sync.withLock
import webrtc.MediaStreamTrack
import webrtc.RtpEncodingParameters

internal class ProducerEventCollector(
    private val transport: Transport,
    private val stats: ProducerStats,
) : FlowCollector<ConsumerMessage> {
    /**
     * Each message is handled to completion before collect delivers the next, so requests from one
     * flow run one at a time.
     */
    override suspend fun emit(value: ConsumerMessage) {
        handleRequest(value)
    }

    private suspend fun handleRequest(request: ConsumerMessage) {
        when (request.type) {
            "@getstats" -> {
                // A missing key yields null, and casting null to these non-null function types
                // throws.
                val callback = request.data?.get("callback") as (Any?) -> Unit
                val errback = request.data?.get("errback") as (String) -> Unit
                if (transport.isClosed) {
                    errback("close")
                    return
                }
                // With no producer handle the request ends and neither callback nor errback is
                // called.
                val producer = transport.producerHandle() ?: return
                val id = stats.localId
                // Holds the last value the stats flow emits; callback receives that value.
                var result: Any? = null
                // onCompletion sits before catch, so an upstream failure reaches it as a non-null
                // cause and skips callback while catch reports it to errback; a flow emitting a
                // then b delivers b to callback, and a null getStats result calls neither.
                producer.getStats(id)
                    ?.asFlow()
                    ?.onCompletion { cause -> if (cause == null) callback(result) }
                    ?.catch { cause -> errback(cause.message.toString()) }
                    ?.collect { value -> result = value }
            }

            "@close" -> {
                // The entry is dropped before the closed check, so it is removed even when the
                // transport is already closed.
                transport.producers().remove(stats.id)
                if (transport.isClosed) return
                // Holding the transport mutex keeps this close from interleaving with other work
                // that takes the same lock.
                transport.mutex.withLock {
                    try {
                        // return@withLock leaves only the lock block, so producerClose is still
                        // emitted when no handle exists.
                        val producer = transport.producerHandle() ?: return@withLock
                        val id = stats.localId
                        val reason = request.data?.get("reason") as String?
                        producer.close(id, reason)
                    } catch (e: Throwable) {
                        // Any throwable is caught; the failure is logged and the event
                        // still follows.
                        transport.logger.error("Transport: producer.close() failed: $e")
                    }
                }
                // Emitted after a successful or failed close, but not when the transport was
                // already closed.
                transport.eventFlow.emit(
                    ConsumerMessage("producerClose", mapOf("producerId" to stats.id))
                )
            }

            "@replacetrack" -> {
                val track = request.data?.get("track") as MediaStreamTrack
                val callback = request.data!!.get("callback") as (Any?) -> Unit
                val errback = request.data!!.get("errback") as (String) -> Unit
                // Runs before the handle lookup, so it happens even when no producer handle
                // exists.
                transport.pauseProducer()
                try {
                    val producer = transport.producerHandle()
                    if (producer != null) {
                        val id = stats.localId
                        producer.replaceTrack(ReplaceTrackOptions(id, track))
                    }
                    // Callback receives the request type string and is called even when no handle
                    // exists.
                    callback(request.type)
                } catch (e: Throwable) {
                    errback("$e")
                }
            }
            "@setrtpencodingparameters" -> {
                val params = request.data?.get("params") as RtpEncodingParameters
                // Invoked once the update has been applied.
                val callback = request.data?.get("callback") as (Any?) -> Unit
                val errback = request.data?.get("errback") as (String) -> Unit
                transport.pauseProducer()
                try {
                    val producer = transport.producerHandle()
                    if (producer != null) {
                        val id = stats.localId
                        producer.setEncodingParameters(SetRtpEncodingParametersOptions(id, params))
                    }
                    callback(request.type)
                } catch (e: Error) {
                    errback("$e")
                }
                // Logged after success or a caught Error alike.
                transport.logger.info("MEDIASOUP: Transport: producer @setrtpencodingparameters event")
            }

            "@setmaxspatiallayer" -> {
                // Must be stored as an Int; any other value makes this cast throw.
                val spatialLayer = request.data?.get("spatialLayer") as Int
                // Invoked once the change has been applied.
                val callback = request.data!!.get("callback") as (Any?) -> Unit
                val errback = request.data!!.get("errback") as (String) -> Unit
                transport.pauseProducer()
                try {
                    val producer = transport.producerHandle()
                    if (producer != null) {
                        val id = stats.localId
                        producer.setMaxSpatialLayer(SetMaxSpatialLayerOptions(id, spatialLayer))
                    }
                    callback(request.type)
                } catch (e: Error) {
                    errback("$e")
                }
                transport.logger.info("MEDIASOUP: Transport: producer @setmaxspatiallayer event")
            }
        }
    }
}
