package unnamed

import logging.SdkLogger as Logger

// A compact event dispatcher:
//  - `listeners` — persistent handlers per event
//  - `onceListeners` — handlers that are dropped after the next emit of their event
//  - `anyListeners` — global handlers that receive the event name plus the payload
// `off(event, null)` removes every handler for the event; `off(event, listener)` only removes that
// one. The dispatcher snapshots the listener list before iterating so handlers that (un)subscribe
// during a firing are safe.
open class EventEmitter {

    private val listeners: MutableMap<String, MutableList<(Any?) -> Unit>> =
        LinkedHashMap<String, MutableList<(Any?) -> Unit>>()

    private val onceListeners: MutableMap<String, MutableList<(Any?) -> Unit>> =
        LinkedHashMap<String, MutableList<(Any?) -> Unit>>()

    private val anyListeners: MutableList<(String, Any?) -> Unit> = ArrayList()

    fun clear() {
        listeners.clear()
        onceListeners.clear()
        anyListeners.clear()
    }

    /**
     * Order per emit: persistent handlers, then once handlers, then global handlers.
     */
    open fun emit(event: String, payload: Any? = null) {
        // Snapshot persistent listeners.
        val snapshot = listeners[event]?.toList().orEmpty()
        Logger.debug("${snapshot.size} event listeners registered for $event")
        snapshot.forEach { it(payload) }
        // Fire & drop once listeners.
        onceListeners.remove(event)?.forEach { it(payload) }
        // Fire global listeners.
        anyListeners.forEach { it(event, payload) }
    }

    /**
     * Handlers match by equality, so off needs the same function instance given to on.
     */
    fun off(event: String, listener: ((Any?) -> Unit)?) {
        if (listener != null) {
            listeners[event]?.remove(listener)
            onceListeners[event]?.remove(listener)
            // Emptied lists are dropped so the maps only hold events with handlers.
            if (listeners[event]?.isEmpty() == true) listeners.remove(event)
            if (onceListeners[event]?.isEmpty() == true) onceListeners.remove(event)
        } else {
            listeners.remove(event)
            onceListeners.remove(event)
        }
    }

    fun on(event: String, handler: (Any?) -> Unit) {
        // Duplicates are kept; a handler added twice runs twice per emit.
        listeners.getOrPut(event) { ArrayList() }.add(handler)
    }

    fun once(event: String, handler: (Any?) -> Unit) {
        onceListeners.getOrPut(event) { ArrayList() }.add(handler)
    }
}
