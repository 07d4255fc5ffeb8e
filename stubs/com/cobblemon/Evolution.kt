// Stand-in for Cobblemon (plain, not the mod): evolutions and their requirements. The kind of an
// evolution, and of each requirement, is told by its class name, and each requirement checks the
// Pokémon itself.
package com.cobblemon.mod.common.pokemon.evolution

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionAcceptedEvent
import com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionCompleteEvent
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.pokemon.Pokemon

/** What an evolution turns the Pokémon into. */
class PokemonProperties(val species: String)

abstract class Evolution {
    abstract val result: PokemonProperties
    abstract val requirements: Set<EvolutionRequirement>

    /** Whether every requirement holds for the Pokémon. */
    fun test(pokemon: Pokemon) = requirements.all { it.check(pokemon) }

    /** The evolution as the player accepts it: it happens unless a subscriber cancels it. */
    fun evolve(pokemon: Pokemon) {
        val event = EvolutionAcceptedEvent(pokemon, this)
        CobblemonEvents.EVOLUTION_ACCEPTED.post(event)
        if (!event.isCanceled) forceEvolve(pokemon)
    }

    fun forceEvolve(pokemon: Pokemon) {
        pokemon.species = PokemonSpecies.getByName(result.species) ?: error("No species ${result.species}")
        CobblemonEvents.EVOLUTION_COMPLETE.post(EvolutionCompleteEvent(pokemon, this))
    }
}

/** Happens on its own once its requirements hold: on a level-up, or on a friendship change. */
class LevelUpEvolution(override val result: PokemonProperties, override val requirements: Set<EvolutionRequirement>) : Evolution()

/** Happens when the player uses the right item on the Pokémon. */
class ItemInteractionEvolution(override val result: PokemonProperties, override val requirements: Set<EvolutionRequirement>) : Evolution()

/** Happens when the Pokémon is traded. */
class TradeEvolution(override val result: PokemonProperties, override val requirements: Set<EvolutionRequirement>) : Evolution()

interface EvolutionRequirement {
    fun check(pokemon: Pokemon): Boolean
}

data class LevelRequirement(val minLevel: Int) : EvolutionRequirement {
    override fun check(pokemon: Pokemon) = pokemon.level >= minLevel
}

data class FriendshipRequirement(val amount: Int) : EvolutionRequirement {
    override fun check(pokemon: Pokemon) = pokemon.friendship >= amount
}

/** A named part of the day, in ticks of the world's day of 24000. */
class TimeRange(private val name: String, private val ticks: LongRange) {
    fun contains(timeOfDay: Long) = timeOfDay % 24000 in ticks

    override fun toString() = name
}

/** Holds when the owner's world is in the range. */
data class TimeRangeRequirement(val range: TimeRange) : EvolutionRequirement {
    override fun check(pokemon: Pokemon) = pokemon.ownerPlayer?.method_37908()?.let { range.contains(it.timeOfDay) } ?: false
}

/** Holds when the Pokémon knows a move of the type. */
data class MoveTypeRequirement(val type: ElementalType) : EvolutionRequirement {
    override fun check(pokemon: Pokemon) = pokemon.moveSet.any { it.template.elementalType == type }
}
