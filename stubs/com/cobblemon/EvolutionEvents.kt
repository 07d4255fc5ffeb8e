// Stand-in for Cobblemon (plain, not the mod): the evolution events the mod listens to.
package com.cobblemon.mod.common.api.events.pokemon.evolution

import com.cobblemon.mod.common.api.events.Cancelable
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.evolution.Evolution

/** Posted when an evolution is about to start; cancelling it stops the evolution. */
class EvolutionAcceptedEvent(val pokemon: Pokemon, val evolution: Evolution) : Cancelable()

class EvolutionCompleteEvent(val pokemon: Pokemon, val evolution: Evolution)
