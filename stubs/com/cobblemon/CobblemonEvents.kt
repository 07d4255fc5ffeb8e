// Stand-in for Cobblemon (plain, not the mod): the events the mod listens to. Each calls its
// subscribers in priority order, highest first, then those of one priority in the order they came.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.pokemon.FriendshipUpdatedEvent
import com.cobblemon.mod.common.api.events.pokemon.LevelUpEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionAcceptedEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent

object CobblemonEvents {
    @JvmField val LEVEL_UP_EVENT = EventObservable<LevelUpEvent>()
    @JvmField val FRIENDSHIP_UPDATED = EventObservable<FriendshipUpdatedEvent>()
    @JvmField val EVOLUTION_ACCEPTED = EventObservable<EvolutionAcceptedEvent>()
    @JvmField val EVOLUTION_COMPLETE = EventObservable<EvolutionCompleteEvent>()
}

class EventObservable<T> {
    @Volatile
    private var subscribers = listOf<Pair<Priority, (T) -> Unit>>()

    @Synchronized
    fun subscribe(priority: Priority = Priority.NORMAL, handler: (T) -> Unit) {
        subscribers = (subscribers + (priority to handler)).sortedBy { it.first.ordinal }
    }

    fun post(event: T) = subscribers.forEach { it.second(event) }
}

/** An event that a subscriber may cancel. */
open class Cancelable {
    var isCanceled = false
        private set

    fun cancel() {
        isCanceled = true
    }
}
