/*
 * Keeps a LinkedHashMap whose every read and write runs on one dedicated single thread. get and
 * remove block the caller until that thread returns the value. set only queues the write and
 * returns at once, so a later get on that thread runs after the queued write.
 */
package app.meeting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import java.util.LinkedHashMap
import java.util.NoSuchElementException

// All map access is confined to one single-threaded scope.
class ThreadSafeMap<Key, Value> {
    private val scope =
        CoroutineScope(newSingleThreadContext("synchronizationPool"))
    private val map = LinkedHashMap<Key, Value>()

    operator fun get(key: Key): Value? = runBlocking {
        val result = scope.async {
            map[key]
        }
        return@runBlocking result.await()
    }

    /**
     * execute runs on the calling thread, between the blocking lookup and the queued store; a key
     * stored with a null value counts as missing here.
     */
    fun getOrPut(key: Key, execute: () -> Value): Value {
        val item = get(key)
        return if (item != null) {
            item
        } else {
            execute().also { set(key, it) }
        }
    }

    fun getOrThrow(key: Key): Value {
        // A key mapped to null also throws, since get cannot tell it apart from an absent key.
        return get(key) ?: throw NoSuchElementException()
    }

    fun remove(key: Key): Value? = runBlocking {
        val result = scope.async {
            map.remove(key)
        }
        return@runBlocking result.await()
    }

    fun set(key: Key, value: Value) {
        scope.launch {
            map[key] = value
        }
    }
}
