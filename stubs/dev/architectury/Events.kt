// Replacement for Architectury API's events (small, working): events hold their listeners, and the
// host fires them through their invoker.
package dev.architectury.event

import java.util.concurrent.CopyOnWriteArrayList

/** A listener's answer: go on to the next listener, or stop here with a value. */
class EventResult private constructor(private val interrupts: Boolean, private val value: Boolean?) {
    fun interruptsFurtherEvaluation() = interrupts

    fun value() = value

    companion object {
        private val PASS = EventResult(false, null)
        private val TRUE = EventResult(true, true)

        @JvmStatic
        fun pass() = PASS

        @JvmStatic
        fun interruptTrue() = TRUE
    }
}

class Event<T>(private val invoker: (List<T>) -> T) {
    private val listeners = CopyOnWriteArrayList<T>()

    fun register(listener: T) {
        listeners += listener
    }

    /** Calls every listener, as the game does when the event happens. */
    fun invoker(): T = invoker(listeners)
}
