// Stand-in for Cobblemon (plain, not the mod): a Pokémon out in the world.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_1297

class PokemonEntity(val pokemon: Pokemon) : class_1297()
