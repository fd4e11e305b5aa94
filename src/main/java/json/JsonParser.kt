package json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Turns request payloads into JSON trees for the room-node socket. */
class JsonParser(private val json: Json) {
    /** Nothing to set up: the settings are fixed; kept for the callers that prepare before each encode. */
    fun prepare() {}

    fun <T> encode(serializer: SerializationStrategy<T>, value: T): JsonElement = json.encodeToJsonElement(serializer, value)
}
