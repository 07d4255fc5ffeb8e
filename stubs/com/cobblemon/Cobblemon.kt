// Stand-in for Cobblemon (plain, not the mod): the players' parties.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PlayerPartyStore
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_3222

object Cobblemon {
    val storage = PokemonStoreManager()
}

class PokemonStoreManager {
    private val parties = ConcurrentHashMap<class_3222, PlayerPartyStore>()

    fun getParty(player: class_3222): PlayerPartyStore = parties.computeIfAbsent(player, ::PlayerPartyStore)
}
