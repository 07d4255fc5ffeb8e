/*
 * Pairs a Pokémon's UUID with an accept flag in a payload whose codec writes the UUID and then the
 * boolean, and reads them back in that order; method_56479 returns TYPE, which is built from ID.
 */
package com.example.cobblemonsidemod.network.packet

import java.util.UUID
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class ServerboundEvolutionDecisionPacket(
    val pokemonId: UUID,
    val accept: Boolean
) : class_8710 {
    companion object {
        val ID = class_2960.method_60655("arreglandocobblemon", "evolution_decision")
        val TYPE = class_8710.class_9154<ServerboundEvolutionDecisionPacket>(ID)
        val CODEC: class_9139<class_9129, ServerboundEvolutionDecisionPacket> = class_9139.method_56437(
            { buf, value ->
                buf.method_10797(value.pokemonId)
                buf.method_52964(value.accept)
            },
            { buf ->
                ServerboundEvolutionDecisionPacket(buf.method_10790(), buf.readBoolean())
            }
        )
    }
    override fun method_56479(): class_8710.class_9154<ServerboundEvolutionDecisionPacket> = TYPE
}
