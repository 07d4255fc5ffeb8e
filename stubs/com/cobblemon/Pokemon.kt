// Stand-in for Cobblemon (plain, not the mod): a Pokémon, its species and the form that holds its
// evolutions and learnset.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.moves.Learnset
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.pokemon.evolution.Evolution
import java.util.UUID
import net.minecraft.class_1799
import net.minecraft.class_3222

class Pokemon(var species: Species, var level: Int) {
    val uuid: UUID = UUID.randomUUID()
    /**
     * Always the standard form, unlike Cobblemon, which keeps each Pokémon's own form.
     */
    val form get() = species.standardForm
    var friendship = 70
    val moveSet = MoveSet()
    var ownerPlayer: class_3222? = null
        internal set
    private var heldItem = class_1799.field_8037

    fun heldItem() = heldItem

    /** Gives the Pokémon the stack to hold, and returns what it held before. */
    fun swapHeldItem(stack: class_1799) = heldItem.also { heldItem = stack }
}

class Species(
    val name: String,
    val nationalPokedexNumber: Int,
    val primaryType: ElementalType,
    val secondaryType: ElementalType?,
    val standardForm: FormData
)

class FormData(val evolutions: List<Evolution>, val moves: Learnset)
