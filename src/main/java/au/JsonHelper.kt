package au

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

typealias JsonValue = JsonElement

/** Reads parts of a JSON tree: an object, or a primitive's text; null when the value is something else. */
object JsonHelper {
    fun toJsonObject(value: Any?): JsonObject? = value as? JsonObject
    fun toJsonString(value: JsonValue): JsonPrimitive? = value as? JsonPrimitive
}
