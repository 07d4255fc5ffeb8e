// Stand-in for Cobblemon (plain, not the mod): the Pokémon events the mod listens to.
package com.cobblemon.mod.common.api.events.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon

class LevelUpEvent(val pokemon: Pokemon, val oldLevel: Int, val newLevel: Int)

class FriendshipUpdatedEvent(val pokemon: Pokemon)
