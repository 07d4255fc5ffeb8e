/*
 * Carries a Pokémon's id, its current name, and the name it may evolve into from server to client.
 * The companion defines the fixed ID, payload type and stream codec.
 */
package com.example.cobblemonsidemod.network.packet

import java.util.UUID
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9129
import net.minecraft.class_9139

data class ClientboundEvolutionPromptPacket(
    val pokemonId: UUID,
    val pokemonName: String,
    val evolutionName: String
) : class_8710 {
    /**
     * Returns the shared TYPE, so every instance reports the payload id built from ID.
     */
    override fun method_56479(): class_8710.class_9154<ClientboundEvolutionPromptPacket> = TYPE

    companion object {
        val ID = class_2960.method_60655("arreglandocobblemon", "evolution_prompt")
        val TYPE = class_8710.class_9154<ClientboundEvolutionPromptPacket>(ID)
        /**
         * The encoder writes the UUID, pokemonName and evolutionName in that order, and the
         * decoder reads them back in the same order. Adding or reordering a field means changing
         * both lambdas together.
         */
        val CODEC: class_9139<class_9129, ClientboundEvolutionPromptPacket> =
            class_9139.method_56437(
                { buf: class_9129, packet: ClientboundEvolutionPromptPacket ->
                    buf.method_10797(packet.pokemonId)
                    buf.method_10814(packet.pokemonName)
                    buf.method_10814(packet.evolutionName)
                },
                { buf: class_9129 ->
                    ClientboundEvolutionPromptPacket(
                        buf.method_10790(),
                        buf.method_19772(),
                        buf.method_19772()
                    )
                }
            )
    }
}
