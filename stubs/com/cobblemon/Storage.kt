// Stand-in for Cobblemon (plain, not the mod): a player's party; a Pokémon put in it belongs to
// that player.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.class_3222

class PlayerPartyStore(private val player: class_3222) : Iterable<Pokemon> {
    private val members = CopyOnWriteArrayList<Pokemon>()

    fun add(pokemon: Pokemon) {
        pokemon.ownerPlayer = player
        members += pokemon
    }

    fun get(uuid: UUID): Pokemon? = members.find { it.uuid == uuid }

    override fun iterator() = members.iterator()
}
