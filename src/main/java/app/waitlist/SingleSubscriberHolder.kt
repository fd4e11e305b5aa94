/*
 * Holds at most one Subscriber: attach fills only an empty slot, and detach clears it only for the
 * subscriber currently held.
 */
package app.waitlist

abstract class SingleSubscriberHolder {
    protected var subscriber: Subscriber? = null
        private set

    open fun attach(subscriber: Subscriber): Boolean {
        if (this.subscriber == null) {
            this.subscriber = subscriber
            return true
        }
        return false
    }

    open fun detach(subscriber: Subscriber): Boolean {
        // The match uses ==, so the subscriber's equals() decides whether it is detached.
        if (this.subscriber == subscriber) {
            this.subscriber = null
            return true
        }
        return false
    }

    interface Subscriber {
        fun onAttached()
        fun onDetached()
    }
}
