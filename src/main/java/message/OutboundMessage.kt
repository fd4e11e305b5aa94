package message

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A request payload for the room node made of JSON values. */
fun OutboundMessage(values: Map<String, Any>): JsonObject = JsonObject(values.mapValues { it.value as JsonElement })

fun stringValue(value: String?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull

fun booleanValue(value: Boolean?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull
