/*
 * Carries only a Pokémon's UUID in a payload tagged by ID, whose codec writes the UUID and reads
 * it back to rebuild the packet, while method_56479 returns TYPE.
 */
package com.example.cobblemonsidemod.network.packet

import java.util.UUID
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class ServerboundEvolutionCompletePacket(
    val pokemonId: UUID
) : class_8710 {
    companion object {
        val ID = class_2960.method_60655("arreglandocobblemon", "evolution_complete_confirm")
        val TYPE = class_8710.class_9154<ServerboundEvolutionCompletePacket>(ID)
        /**
         * A new field has to be written and read at the same position in both lambdas.
         */
        val CODEC: class_9139<class_9129, ServerboundEvolutionCompletePacket> = class_9139.method_56437(
            { buf, value -> buf.method_10797(value.pokemonId) },
            { buf -> ServerboundEvolutionCompletePacket(buf.method_10790()) }
        )
    }
    override fun method_56479(): class_8710.class_9154<ServerboundEvolutionCompletePacket> = TYPE
}
