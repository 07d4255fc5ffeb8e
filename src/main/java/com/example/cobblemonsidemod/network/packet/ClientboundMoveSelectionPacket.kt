/*
 * Bundles a Pokémon's UUID, species, current moves and a new move into a payload that the
 * companion codec writes to and reads from a buffer. The writer and reader lambdas must keep the
 * same field order, and method_56479 hands back TYPE, which is built from ID.
 */
package com.example.cobblemonsidemod.network.packet

import java.util.UUID
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class ClientboundMoveSelectionPacket(
    val pokemonId: UUID,
    val pokemonSpecies: String,
    val currentMoves: List<String>,
    val newMove: String
) : class_8710 {
    companion object {
        val ID = class_2960.method_60655("arreglandocobblemon", "move_selection_client")
        val TYPE = class_8710.class_9154<ClientboundMoveSelectionPacket>(ID)
        val CODEC: class_9139<class_9129, ClientboundMoveSelectionPacket> = class_9139.method_56437(
            { buf, value ->
                buf.method_10797(value.pokemonId)
                buf.method_10814(value.pokemonSpecies)
                // The list is length-prefixed: for moves [A, B, C] the int 3 goes first, then
                // three strings, so the reader knows how many strings to take before newMove.
                buf.method_53002(value.currentMoves.size)
                value.currentMoves.forEach { buf.method_10814(it) }
                buf.method_10814(value.newMove)
            },
            { buf ->
                val uuid = buf.method_10790()
                val species = buf.method_19772()
                val size = buf.readInt()
                val moves = mutableListOf<String>()
                repeat(size) { moves.add(buf.method_19772()) }
                val newMove = buf.method_19772()
                ClientboundMoveSelectionPacket(uuid, species, moves, newMove)
            }
        )
    }
    override fun method_56479(): class_8710.class_9154<ClientboundMoveSelectionPacket> = TYPE
}
