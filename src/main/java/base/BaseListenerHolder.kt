package base

/** Holds listeners of one kind and tells each of them of an event. */
open class BaseListenerHolder<T> : events.EventEmitter<T>() {
    fun notifyListeners(event: (T) -> Unit) = dispatchEvent(event)
}
