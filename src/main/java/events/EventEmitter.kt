package events

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds listeners of one kind and calls each of them for an event. The callers name the call in
 * several ways (dispatchEvent, emit, dispatch, notify, emitEvent); they all reach the listeners the same way.
 */
open class EventEmitter<T> {
    private val listeners = CopyOnWriteArrayList<T>()

    fun addListener(listener: T) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: T) {
        listeners.remove(listener)
    }

    fun subscribe(listener: T) = addListener(listener)

    open fun dispatchEvent(event: (T) -> Unit) {
        listeners.forEach { event(it) }
    }

    fun emit(event: T.() -> Unit) = dispatchEvent { it.event() }

    fun dispatch(event: (T) -> Unit) = dispatchEvent(event)

    fun notify(event: (T) -> Unit) = dispatchEvent(event)

    fun emitEvent(event: (T) -> Unit) = dispatchEvent(event)
}
