// Stand-in for Cobblemon (plain, not the mod): the moves of the small data set that the example
// and the tests use.
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.api.moves.DamageCategory.PHYSICAL
import com.cobblemon.mod.common.api.moves.DamageCategory.SPECIAL
import com.cobblemon.mod.common.api.moves.DamageCategory.STATUS
import com.cobblemon.mod.common.api.types.ElementalType

/**
 * Holds a fixed table of nineteen move templates keyed by name, unlike Cobblemon, whose move
 * registry is filled from its data files, so any other name gives null here.
 */
object Moves {
    private val all = listOf(
        move("scratch", "normal", PHYSICAL, 35, 100.0, 40.0),
        move("growl", "normal", STATUS, 40, 100.0, 0.0),
        move("ember", "fire", SPECIAL, 25, 100.0, 40.0),
        move("smokescreen", "normal", STATUS, 20, 100.0, 0.0),
        move("dragonbreath", "dragon", SPECIAL, 20, 100.0, 60.0),
        move("firefang", "fire", PHYSICAL, 15, 95.0, 65.0),
        move("slash", "normal", PHYSICAL, 20, 100.0, 70.0),
        move("airslash", "flying", SPECIAL, 15, 95.0, 75.0),
        move("tackle", "normal", PHYSICAL, 35, 100.0, 40.0),
        move("tailwhip", "normal", STATUS, 30, 100.0, 0.0),
        move("sandattack", "ground", STATUS, 15, 100.0, 0.0),
        move("quickattack", "normal", PHYSICAL, 30, 100.0, 40.0),
        move("babydolleyes", "fairy", STATUS, 30, 100.0, 0.0),
        move("swift", "normal", SPECIAL, 20, 0.0, 60.0),
        move("bite", "dark", PHYSICAL, 25, 100.0, 60.0),
        move("confusion", "psychic", SPECIAL, 25, 100.0, 50.0),
        move("snarl", "dark", SPECIAL, 15, 95.0, 55.0),
        move("fairywind", "fairy", SPECIAL, 30, 100.0, 40.0),
        move("extremespeed", "normal", PHYSICAL, 5, 100.0, 80.0)
    ).associateBy { it.name }

    private fun move(name: String, type: String, category: DamageCategory, pp: Int, accuracy: Double, power: Double) =
        MoveTemplate(name, ElementalType(type), category, pp, accuracy, power)

    /** The move of that name, whatever its case. */
    @JvmStatic
    fun getByName(name: String) = all[name.lowercase()]
}
