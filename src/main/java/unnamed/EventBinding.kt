package unnamed

import logging.SdkLogger as Logger

// Subscribes a handler and returns a handle that unsubscribes it when destroyed.
class EventBinding {
  companion object BindingFactory {
    fun subscribe(obj: EventEmitter, ev: String, fn: (Any?) -> Unit): MeetingFlags {
        obj.on(ev, fn)
        return MeetingFlags {
            Logger.debug("DESTROYING event listener for $ev")
            // Passes the same fn instance given to on, so one registration is removed.
            obj.off(ev, fn)
        }
    }
  }
}
