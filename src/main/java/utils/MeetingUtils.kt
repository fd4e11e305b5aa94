package utils

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import participants.MeetingType

/** Which media a kind of meeting carries: a chat has none, an audio room no video. */
object MeetingCapabilities {
    fun isAudioSupported(type: MeetingType) = type != MeetingType.CHAT
    fun isVideoSupported(type: MeetingType) = type != MeetingType.CHAT && type != MeetingType.AUDIO_ROOM
}

object MeetingTypeUtils {
    fun isMediaEnabled(type: MeetingType) = type != MeetingType.CHAT
}

/** A JSON primitive as a plain value: text, true/false, a whole number or a decimal; null for JSON null. */
object ValueConverter {
    fun convert(value: JsonPrimitive): Any? = when {
        value.isString -> value.content
        value.booleanOrNull != null -> value.booleanOrNull
        value.longOrNull != null -> value.longOrNull
        else -> value.doubleOrNull
    }
}

object JsonUtils {
    fun parse(json: Json, text: String): JsonElement = json.parseToJsonElement(text)
    fun primitiveValue(value: JsonPrimitive): Any? = ValueConverter.convert(value)
}

/** An ordered list of participants that listener threads may read while it changes. */
class ParticipantList<T> {
    private val items = CopyOnWriteArrayList<T>()
    val participants: List<T> get() = items.toList()

    fun add(item: T) = items.add(item)
    fun add(index: Int, item: T) = items.add(index, item)
    fun addAll(all: Collection<T>) = items.addAll(all)
    fun find(predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)
    fun toList(): List<T> = items.toList()
    fun removeIf(predicate: (T) -> Boolean): Boolean = items.removeIf(predicate)
    fun isEmpty() = items.isEmpty()
    fun clear() = items.clear()
    fun size() = items.size
    fun get(index: Int): T = items[index]
    fun removeAt(index: Int): T = items.removeAt(index)
}

/** The joined participants, in the order they came. */
class ParticipantStore<T> {
    private val items = CopyOnWriteArrayList<T>()
    val participants: List<T> get() = items.toList()

    fun add(item: T) = items.add(item)
    fun find(predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)
    fun remove(item: T) = items.remove(item)
    fun size() = items.size
    fun filter(predicate: (T) -> Boolean): List<T> = items.filter(predicate)
    fun <R> map(transform: (T) -> R): List<R> = items.map(transform)
    fun any(predicate: (T) -> Boolean) = items.any(predicate)
    fun none(predicate: (T) -> Boolean) = items.none(predicate)
}
