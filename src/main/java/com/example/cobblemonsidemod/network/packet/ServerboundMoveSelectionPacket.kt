/*
 * Carries a Pokémon's UUID, an int index and a new move name in a payload whose codec writes and
 * reads those three fields in the same order; method_56479 returns TYPE, which is built from ID.
 */
package com.example.cobblemonsidemod.network.packet

import java.util.UUID
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class ServerboundMoveSelectionPacket(
    val pokemonId: UUID,
    val selectedIndex: Int,
    val newMoveName: String
) : class_8710 {
    companion object {
        val ID = class_2960.method_60655("arreglandocobblemon", "move_selection_server")
        val TYPE = class_8710.class_9154<ServerboundMoveSelectionPacket>(ID)
        val CODEC: class_9139<class_9129, ServerboundMoveSelectionPacket> = class_9139.method_56437(
            { buf, value ->
                buf.method_10797(value.pokemonId)
                // The codec passes the index through as a raw int with no range check, so a value
                // such as -1 or 7 decodes unchanged.
                buf.method_53002(value.selectedIndex)
                buf.method_10814(value.newMoveName)
            },
            { buf ->
                val uuid = buf.method_10790()
                val index = buf.readInt()
                val newMove = buf.method_19772()
                ServerboundMoveSelectionPacket(uuid, index, newMove)
            }
        )
    }
    override fun method_56479(): class_8710.class_9154<ServerboundMoveSelectionPacket> = TYPE
}
