// Replacement for Architectury API's common events (small, working): the entity interaction, where
// the first listener that interrupts decides, and the player's tick.
package dev.architectury.event.events.common

import dev.architectury.event.Event
import dev.architectury.event.EventResult
import net.minecraft.class_1268
import net.minecraft.class_1297
import net.minecraft.class_1657

object InteractionEvent {
    fun interface InteractEntity {
        fun interact(player: class_1657, entity: class_1297, hand: class_1268): EventResult
    }

    @JvmField
    val INTERACT_ENTITY = Event<InteractEntity> { listeners ->
        InteractEntity { player, entity, hand ->
            listeners.asSequence().map { it.interact(player, entity, hand) }
                .firstOrNull { it.interruptsFurtherEvaluation() } ?: EventResult.pass()
        }
    }
}

object TickEvent {
    fun interface Player {
        fun tick(player: class_1657)
    }

    @JvmField
    val PLAYER_POST = Event<Player> { listeners -> Player { player -> listeners.forEach { it.tick(player) } } }
}
