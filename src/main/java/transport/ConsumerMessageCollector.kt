/*
 * Handles each message from one consumer's flow: "@close" removes the consumer from the transport
 * and stops reception, while "@getstats" reports receiver stats through callbacks. Other types are
 * ignored.
 */
package transport

import kotlinx.coroutines.flow.FlowCollector

class ConsumerMessageCollector(
    private val transport: Transport,
    private val consumer: ConsumerPeerInfo,
) : FlowCollector<ConsumerMessage> {

    override suspend fun emit(value: ConsumerMessage) {
        handleMessage(value)
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun handleMessage(message: ConsumerMessage) {
        when(message.type) {
            "@close" -> {
                transport.consumers.remove(consumer.id)

                // The consumer is removed even if the transport is already closed; only the
                // notification and handler stop are skipped.
                if(transport.closed) return

                transport.onConsumerClosed()

                transport.handler?.stopReceiving(consumer.localId)
            }
            "@getstats" -> {
                // Casting a missing entry to a non-null function type throws.
                val callback = message.data?.get("callback") as (Any?) -> Unit

                val errback = message.data?.get("errback") as (String) -> Unit

                if(transport.closed) {
                    errback.invoke("closed")
                    return
                }

                val result = transport.handler?.getReceiverStats(consumer.localId)

                // A null handler or null stats ends the chain without calling either callback.
                result?.let { mt.i_2.a(it) }
                    ?.let { mt.i_2.y(it) { callback(it) } }
                    ?.let { mt.i_2.g(it) { errback(it.toString()) } }
            }
        }
    }
}
