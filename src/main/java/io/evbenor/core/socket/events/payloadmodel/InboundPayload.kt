package io.evbenor.core.socket.events.payloadmodel

import kotlinx.serialization.Serializable

/** The payload of a room-node message; each event's model extends it. */
@Serializable
abstract class InboundPayload
