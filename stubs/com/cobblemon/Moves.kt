// Stand-in for Cobblemon (plain, not the mod): moves, move sets of up to four, learnsets, types
// and damage categories. The move names and descriptions that players read are in
// assets/cobblemon/lang/en_us.json beside this folder.
package com.cobblemon.mod.common.api.moves

import com.cobblemon.mod.common.api.types.ElementalType
import java.util.concurrent.CopyOnWriteArrayList

class MoveTemplate(
    val name: String,
    val elementalType: ElementalType,
    val damageCategory: DamageCategory,
    val pp: Int,
    /** Zero for a move that never misses. */
    val accuracy: Double,
    val power: Double
) {
    fun create() = Move(this)
}

class Move(val template: MoveTemplate) {
    val name get() = template.name
}

enum class DamageCategory { PHYSICAL, SPECIAL, STATUS }

class MoveSet : Iterable<Move> {
    private val slots = CopyOnWriteArrayList<Move>()

    fun getMoves(): List<Move> = slots.toList()

    fun setMove(position: Int, move: Move) {
        // A position past the known moves throws here, unlike Cobblemon's four fixed slots.
        slots[position] = move
    }

    /** Learns the move into a free slot; with four moves known, nothing changes. */
    fun add(move: Move) {
        if (slots.size < 4) slots += move
    }

    override fun iterator() = getMoves().iterator()
}

/** Level-up moves by level, and the moves learned on evolving into this form. */
class Learnset(val levelUpMoves: Map<Int, List<MoveTemplate>>, val evolutionMoves: List<MoveTemplate>)
