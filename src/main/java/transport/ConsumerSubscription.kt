/*
 * Collects a consumer's message flow, sending each message to a ConsumerMessageCollector.
 */
package transport

class ConsumerSubscription(private val consumer: ConsumerPeerInfo, private val transport: Transport) {

    suspend fun collectMessages() {
        consumer.messages.collect(ConsumerMessageCollector(transport, consumer))
    }
}
