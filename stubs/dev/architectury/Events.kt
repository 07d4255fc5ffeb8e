// Replacement for Architectury API's events (small, working): events hold their listeners, and the
// host fires them through their invoker.
package dev.architectury.event

import java.util.concurrent.CopyOnWriteArrayList

/** A listener's answer: go on to the next listener, or stop here. */
class EventResult private constructor(private val interrupts: Boolean) {
    fun interruptsFurtherEvaluation() = interrupts

    companion object {
        private val PASS = EventResult(false)
        private val TRUE = EventResult(true)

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
