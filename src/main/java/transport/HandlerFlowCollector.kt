/*
 * Routes each collected ConsumerMessage by its type into the transport's public event flow. For
 * "@connect", it stores the remote DTLS parameters, then emits "connect" carrying the local ones.
 * For "@connectionstatechange", it emits and logs the new state only when it differs from
 * transport.connectionState.
 */
package transport

import kotlinx.coroutines.flow.FlowCollector

class HandlerFlowCollector(private val transport: Transport) : FlowCollector<ConsumerMessage> {

    override suspend fun emit(value: ConsumerMessage) = onEvent(value)

    private suspend fun onEvent(message: ConsumerMessage) {
        when (message.type) {
            "@connect" -> {
                // The cast throws if the data map or its "dtlsParameters" entry is missing.
                val dtlsParameters = message.data?.get("dtlsParameters") as DtlsParameters
                transport.setRemoteDtlsParameters(dtlsParameters)

                // Stops early if the remote parameters did not register, so "connect" is emitted
                // only after the remote side is set.
                if (!transport.isRemoteDtlsSet()) return

                transport.eventFlow.emit(
                    ConsumerMessage(
                        "connect",
                        mapOf("dtlsParameters" to transport.localDtlsParameters)
                    )
                )
            }
            "@connectionstatechange" -> {
                val state = message.data?.get("state") as String
                if (state == transport.connectionState) return

                transport.eventFlow.emit(
                    ConsumerMessage(
                        "connectionstatechange",
                        mapOf("state" to state)
                    )
                )

                transport.logger.log("MEDIASOUP: Transport: connection state changed to $state")
            }
        }
    }
}
